package xyz.lanmeno.searxist

/**
 * Only url is required; data and cidr must be passed explicitly but may be null.
 */
data class InstanceEntry(
    val url: String,
    val data: InstanceData?,
    val cidr: CidrsData?,
    val isCustom: Boolean = false,
)
