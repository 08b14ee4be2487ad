// Stand-in for the FlutterFire Analytics plugin: statics record their name and arguments in stubs.StubCalls and return.
package io.flutter.plugins.firebase.analytics

import stubs.StubCalls

class FlutterFirebaseAnalyticsPlugin {
    companion object {
        fun d(vararg args: Any?) = StubCalls.record("FlutterFirebaseAnalyticsPlugin.d", *args)
    }
}
