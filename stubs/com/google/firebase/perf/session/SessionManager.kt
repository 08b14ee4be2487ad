// Stand-in for Firebase Performance sessions: statics record their name and arguments in stubs.StubCalls and return.
package com.google.firebase.perf.session

import stubs.StubCalls

class PerfSession

class SessionManager {
    companion object {
        fun a(vararg args: Any?) = StubCalls.record("SessionManager.a", *args)
    }
}
