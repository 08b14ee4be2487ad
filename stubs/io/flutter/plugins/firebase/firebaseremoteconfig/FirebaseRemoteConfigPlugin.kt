// Stand-in for the FlutterFire Remote Config plugin; statics log their calls to StubCalls
package io.flutter.plugins.firebase.firebaseremoteconfig

import stubs.StubCalls

class FirebaseRemoteConfigPlugin {
    companion object {
        fun i(vararg args: Any?) = StubCalls.record("FirebaseRemoteConfigPlugin.i", *args)
        fun f(vararg args: Any?) = StubCalls.record("FirebaseRemoteConfigPlugin.f", *args)
    }
}
