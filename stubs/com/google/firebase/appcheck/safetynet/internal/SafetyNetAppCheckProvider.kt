// Stand-in for the Firebase App Check SafetyNet provider; statics log their calls to StubCalls
package com.google.firebase.appcheck.safetynet.internal

import stubs.StubCalls

class SafetyNetAppCheckProvider {
    companion object {
        fun c(vararg args: Any?) = StubCalls.record("SafetyNetAppCheckProvider.c", *args)
    }
}
