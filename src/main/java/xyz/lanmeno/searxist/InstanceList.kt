/*
 * Describes the instance list data: optional metadata, instances by key, and CIDR data by key.
 */
package xyz.lanmeno.searxist

data class InstanceList(
    val metadata: Map<String, Any>?,
    val instances: Map<String, InstanceData>,
    val cidrs: Map<String, CidrsData>
)
