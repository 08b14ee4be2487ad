// Stand-in for the Firestore SDK's client core; statics log their calls to StubCalls
package com.google.firebase.firestore.core

import stubs.StubCalls

class AsyncEventListener {
    companion object {
        fun a(vararg args: Any?) = StubCalls.record("AsyncEventListener.a", *args)
    }
}

class FirestoreClient {
    companion object {
        fun c(vararg args: Any?) = StubCalls.record("FirestoreClient.c", *args)
        fun e(vararg args: Any?) = StubCalls.record("FirestoreClient.e", *args)
        fun i(vararg args: Any?) = StubCalls.record("FirestoreClient.i", *args)
    }
}
