// Stand-in for the FlutterFire Crashlytics plugin: statics record their name and arguments in stubs.StubCalls and return.
package io.flutter.plugins.firebase.crashlytics

import stubs.StubCalls

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        fun e(vararg args: Any?) = StubCalls.record("FlutterFirebaseCrashlyticsPlugin.e", *args)
    }
}
