// Stand-in for the FlutterFire Firestore plugin; statics log their calls to StubCalls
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
