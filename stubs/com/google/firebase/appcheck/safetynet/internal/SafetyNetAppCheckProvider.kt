// Stand-in for the Firebase App Check SafetyNet provider: statics record their name and arguments in stubs.StubCalls and return.
package com.google.firebase.appcheck.safetynet.internal

import stubs.StubCalls

class SafetyNetAppCheckProvider {
    companion object {
        fun c(vararg args: Any?) = StubCalls.record("SafetyNetAppCheckProvider.c", *args)
    }
}
