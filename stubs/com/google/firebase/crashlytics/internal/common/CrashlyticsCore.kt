// Stand-in for Firebase Crashlytics' core; statics log their calls to StubCalls
package com.google.firebase.crashlytics.internal.common

import stubs.StubCalls

class CrashlyticsCore {
    companion object {
        fun i(vararg args: Any?) = StubCalls.record("CrashlyticsCore.i", *args)
    }
}
