/*
 * Holds an instance's HTTP status, error and grade details.
 */
package xyz.lanmeno.searxist

data class HttpInfo(
    val statusCode: Int? = null,
    val error: String? = null,
    val grade: String? = null,
    val gradeUrl: String? = null,
)
