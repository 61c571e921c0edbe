package xyz.lanmeno.searxist

/**
 * Only url is required; data and cidrData must be passed explicitly but may be null.
 */
data class InstanceEntry(
    val url: String,
    val data: InstanceData?,
    val cidrData: CidrsData?,
    val isCustom: Boolean = false,
)
