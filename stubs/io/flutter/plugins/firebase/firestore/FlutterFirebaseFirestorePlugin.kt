// Stand-in for the FlutterFire Firestore plugin: statics record their name and arguments in stubs.StubCalls and return.
package io.flutter.plugins.firebase.firestore

import stubs.StubCalls

class FlutterFirebaseFirestorePlugin {
    companion object {
        fun H(vararg args: Any?) = StubCalls.record("FlutterFirebaseFirestorePlugin.H", *args)
        fun y(vararg args: Any?) = StubCalls.record("FlutterFirebaseFirestorePlugin.y", *args)
    }
}

class GeneratedAndroidFirebaseFirestore {
    class FirestorePigeonFirebaseApp

    class PersistenceCacheIndexManagerRequest
}
