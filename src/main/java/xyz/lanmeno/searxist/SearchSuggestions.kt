/*
 * Replaces the observable suggestion list with results fetched for the query, and clears it when
 * the query is empty.
 */
package xyz.lanmeno.searxist

import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun updateSuggestions(
    suggestions: SnapshotStateList<String>,
    selectedInstance: String?,
    query: String
) {
    if (query.isEmpty()) {
        suggestions.clear()
    } else {
        // Old entries stay visible until the fetch returns; a non-empty query needs a non-null
        // instance.
        val fetchedSuggestions = fetchSuggestionsSuspend(selectedInstance!!, query)
        suggestions.clear()
        suggestions.addAll(fetchedSuggestions)
    }
}
