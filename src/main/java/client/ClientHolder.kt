/*
 * Pairs a volatile enabled flag, read when needed, with a request delegate.
 */
package client

import common.RequestDelegate

class ClientHolder(@Volatile var enabled: Boolean, val delegate: RequestDelegate)
