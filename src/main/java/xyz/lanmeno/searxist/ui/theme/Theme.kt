package xyz.lanmeno.searxist.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material theme: the dark colour scheme when the system is dark, else the light one.
 */
@Composable
fun SearxistTheme(content: @Composable () -> Unit) {
    // The plain Material 3 schemes are used, chosen again whenever the system's dark setting
    // changes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
