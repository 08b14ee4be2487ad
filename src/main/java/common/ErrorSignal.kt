/*
 * An empty marker type with no state.
 */
package common

class ErrorSignal
