// Stand-in for Firebase Performance's transport; statics log their calls to StubCalls
package com.google.firebase.perf.transport

import stubs.StubCalls

class TransportManager {
    companion object {
        fun f(vararg args: Any?) = StubCalls.record("TransportManager.f", *args)
        fun c(vararg args: Any?) = StubCalls.record("TransportManager.c", *args)
        fun d(vararg args: Any?) = StubCalls.record("TransportManager.d", *args)
    }
}
