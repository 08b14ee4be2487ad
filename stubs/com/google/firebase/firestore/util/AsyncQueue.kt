// Stand-in for the Firestore SDK's async queue; statics log their calls to StubCalls
package com.google.firebase.firestore.util

import stubs.StubCalls

class AsyncQueue {
    companion object {
        fun b(vararg args: Any?) = StubCalls.record("AsyncQueue.b", *args)
        fun c(vararg args: Any?) = StubCalls.record("AsyncQueue.c", *args)
    }
}
