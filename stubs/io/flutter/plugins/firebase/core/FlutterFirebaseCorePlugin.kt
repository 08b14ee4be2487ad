// Stand-in for the FlutterFire Core plugin: statics record their name and arguments in stubs.StubCalls and return.
package io.flutter.plugins.firebase.core

import stubs.StubCalls

class FlutterFirebaseCorePlugin {
    companion object {
        fun n(vararg args: Any?) = StubCalls.record("FlutterFirebaseCorePlugin.n", *args)
    }
}
