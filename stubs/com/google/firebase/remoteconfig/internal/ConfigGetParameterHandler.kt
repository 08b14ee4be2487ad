// Stand-in for Firebase Remote Config's internals; statics log their calls to StubCalls
package com.google.firebase.remoteconfig.internal

import stubs.StubCalls

class ConfigContainer

class ConfigGetParameterHandler {
    companion object {
        fun a(vararg args: Any?) = StubCalls.record("ConfigGetParameterHandler.a", *args)
    }
}
