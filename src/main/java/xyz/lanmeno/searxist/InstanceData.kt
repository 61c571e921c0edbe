/*
 * Describes an instance's reported flags, software details, links and nested HTTP, TLS, uptime and
 * network records; each field defaults to null.
 */
package xyz.lanmeno.searxist

data class InstanceData(
    val analytics: Boolean? = null,
    val main: Boolean? = null,
    val networkType: String? = null,
    val version: String? = null,
    val gitUrl: String? = null,
    val generator: String? = null,
    val contactUrl: String? = null,
    val docsUrl: String? = null,
    val http: HttpInfo? = null,
    val tls: TlsInfo? = null,
    val uptime: Uptime? = null,
    val network: NetworkInfo? = null,
)
