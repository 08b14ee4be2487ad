// Stand-in for Firebase Performance's transport: statics record their name and arguments in stubs.StubCalls and return.
package com.google.firebase.perf.transport

import stubs.StubCalls

class TransportManager {
    companion object {
        fun f(vararg args: Any?) = StubCalls.record("TransportManager.f", *args)
        fun c(vararg args: Any?) = StubCalls.record("TransportManager.c", *args)
        fun d(vararg args: Any?) = StubCalls.record("TransportManager.d", *args)
    }
}
