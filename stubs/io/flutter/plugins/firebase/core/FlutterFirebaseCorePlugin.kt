// Stand-in for the FlutterFire Core plugin; statics log their calls to StubCalls
package io.flutter.plugins.firebase.core

import stubs.StubCalls

class FlutterFirebaseCorePlugin {
    companion object {
        fun n(vararg args: Any?) = StubCalls.record("FlutterFirebaseCorePlugin.n", *args)
    }
}
