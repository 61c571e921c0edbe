package xyz.lanmeno.searxist

/**
 * Holds information about an IP address.
 *
 * @property field_type The field type of the IP address.
 * @property asn_cidr The ASN CIDR of the IP address.
 */
data class IpInfo(
    val field_type: String? = null,
    val asn_cidr: String? = null
)
