/*
 * Holds an instance network's two country codes, both optional.
 */
package xyz.lanmeno.searxist

data class CidrsData(
    val asn_country_code: String? = null,
    val network_country: String? = null,
)
