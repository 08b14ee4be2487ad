/*
 * The stages of the public list's download, which the refresh job sets.
 */
package app.vpn

enum class BlocklistState { NOT_LOADED, DOWNLOADING, LOADED, FAILED }
