/*
 * Sealed result: a recognized type, an unrecognized optional name, or unavailable.
 */
package xyz.lanmeno.searxist

sealed interface Detection {
    data class Recognized(val type: InstanceType) : Detection
    data class Unrecognized(val name: String?) : Detection
    data object Unavailable : Detection
}
