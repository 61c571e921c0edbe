package xyz.lanmeno.searxist

/**
 * The uptime part of an instance's data, as a percentage over the last day; it may be missing.
 */
data class Uptime(
    val uptimeDay: Double? = null,
)
