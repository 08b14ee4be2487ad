/*
 * Pairs a blocked-or-not decision with the time at which it expires.
 */
package app.vpn

class CachedVerdict(val expiresAt: Long, val blocked: Boolean)
