/*
 * Immutable value of two Ints, a Long and a Boolean flag.
 */
package xyz.lanmeno.searxist

data class FourGetInfo(
    val version: Int,
    val botProtection: Int,
    val realRequests: Long,
    val apiEnabled: Boolean,
)
