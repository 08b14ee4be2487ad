/*
 * A single-method callback that receives a request state, which may be null.
 */
package common

fun interface RequestDelegate {
    fun process(request: RequestState?)
}
