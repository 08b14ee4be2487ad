/*
 * An empty type that is passed to request delegates.
 */
package common

class RequestState
