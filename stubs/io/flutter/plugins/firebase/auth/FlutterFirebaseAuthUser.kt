// Stand-in for the FlutterFire Auth plugin: statics record their name and arguments in stubs.StubCalls and return.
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
