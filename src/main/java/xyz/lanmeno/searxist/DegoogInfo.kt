/*
 * Immutable value with id, name and appearance, plus three nullable fields.
 */
package xyz.lanmeno.searxist

data class DegoogInfo(
    val id: String,
    val name: String,
    val appearance: String,
    val theme: String?,
    val country: String?,
    val cloudflare: Boolean?,
)
