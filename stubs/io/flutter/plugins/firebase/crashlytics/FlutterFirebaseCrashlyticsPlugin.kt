// Stand-in for the FlutterFire Crashlytics plugin; statics log their calls to StubCalls
package io.flutter.plugins.firebase.crashlytics

import stubs.StubCalls

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        fun e(vararg args: Any?) = StubCalls.record("FlutterFirebaseCrashlyticsPlugin.e", *args)
    }
}
