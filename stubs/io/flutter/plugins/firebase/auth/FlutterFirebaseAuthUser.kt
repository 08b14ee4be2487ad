// Stand-in for the FlutterFire Auth plugin; statics log their calls to StubCalls
package io.flutter.plugins.firebase.auth

import stubs.StubCalls

class FlutterFirebaseAuthUser {
    companion object {
        fun F(vararg args: Any?) = StubCalls.record("FlutterFirebaseAuthUser.F", *args)
    }
}

class GeneratedAndroidFirebaseAuth {
    class AuthPigeonFirebaseApp
}
