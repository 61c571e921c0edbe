package xyz.lanmeno.searxist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController

@Composable
fun HandleInitialNavigation(
    navController: NavHostController,
    query: String?
) {
    // Keyed on the query, so navigation reruns only when the query value changes, not on every
    // recomposition.
    LaunchedEffect(query) {
        if (!query.isNullOrBlank()) {
            navController.navigate("searchResults/$query") {
            }
        }
    }
}
