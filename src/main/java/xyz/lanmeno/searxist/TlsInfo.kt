package xyz.lanmeno.searxist

/**
 * The TLS part of an instance's data; the grade may be missing.
 */
data class TlsInfo(
    val grade: String? = null,
)
