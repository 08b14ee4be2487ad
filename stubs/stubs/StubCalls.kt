// The call log that the stand-ins of Firebase, Play services, FlutterFire and androidx fragment share.
package stubs

import java.util.Collections

object StubCalls {
    // Each call as its name followed by its arguments
    val log: MutableList<List<Any?>> = Collections.synchronizedList(ArrayList())

    fun record(name: String, vararg args: Any?) {
        log.add(listOf(name, *args))
    }
}
