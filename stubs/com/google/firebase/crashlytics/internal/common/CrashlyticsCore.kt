// Stand-in for Firebase Crashlytics' core: statics record their name and arguments in stubs.StubCalls and return.
package com.google.firebase.crashlytics.internal.common

import stubs.StubCalls

class CrashlyticsCore {
    companion object {
        fun i(vararg args: Any?) = StubCalls.record("CrashlyticsCore.i", *args)
    }
}
