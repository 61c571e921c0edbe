package xyz.lanmeno.searxist

/**
 * ips defaults to null, so a response missing the ips object still builds; callers must handle
 * null.
 */
data class NetworkInfo(
    val ips: Map<String, IpInfo>? = null
)
