// Stand-in for Firebase Performance sessions; statics log their calls to StubCalls
package com.google.firebase.perf.session

import stubs.StubCalls

class PerfSession

class SessionManager {
    companion object {
        fun a(vararg args: Any?) = StubCalls.record("SessionManager.a", *args)
    }
}
