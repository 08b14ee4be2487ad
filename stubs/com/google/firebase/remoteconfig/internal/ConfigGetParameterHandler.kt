// Stand-in for Firebase Remote Config's internals: statics record their name and arguments in stubs.StubCalls and return.
package com.google.firebase.remoteconfig.internal

import stubs.StubCalls

class ConfigContainer

class ConfigGetParameterHandler {
    companion object {
        fun a(vararg args: Any?) = StubCalls.record("ConfigGetParameterHandler.a", *args)
    }
}
