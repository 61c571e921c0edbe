package xyz.lanmeno.searxist

/**
 * Both fields default to null, so a response missing the ips object still builds; callers must
 * handle null.
 */
data class NetworkInfo(
    val ips: Map<String, IpInfo>? = null
)
