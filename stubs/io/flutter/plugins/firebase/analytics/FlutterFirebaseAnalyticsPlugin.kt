// Stand-in for the FlutterFire Analytics plugin; statics log their calls to StubCalls
package io.flutter.plugins.firebase.analytics

import stubs.StubCalls

class FlutterFirebaseAnalyticsPlugin {
    companion object {
        fun d(vararg args: Any?) = StubCalls.record("FlutterFirebaseAnalyticsPlugin.d", *args)
    }
}
