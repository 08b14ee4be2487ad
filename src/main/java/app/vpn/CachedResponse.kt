/*
 * Pairs a stored response's bytes with the time at which it expires.
 */
package app.vpn

class CachedResponse(val expiresAt: Long, val response: ByteArray)
