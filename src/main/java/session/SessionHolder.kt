/*
 * Pairs a volatile enabled flag with a request delegate.
 */
package session

import common.RequestDelegate

class SessionHolder(@Volatile var enabled: Boolean, val delegate: RequestDelegate)
