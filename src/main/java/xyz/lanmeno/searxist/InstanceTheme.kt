/*
 * Turns a Compose ColorScheme into named string values and splices them into a bundled CSS asset.
 * The result is wrapped in JavaScript that installs a single style element. themeColorMap's keys
 * are the placeholder names that themeJs replaces, so the map must be built first. A missing or
 * unreadable asset makes themeJs return null.
 */
package xyz.lanmeno.searxist

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.luminance

fun themeColorMap(colors: ColorScheme): Map<String, String> {
    // Background luminance below 0.5 counts as dark: near-black at 0.02 gives "dark" and white at
    // 1.0 gives "light".
    val colorScheme =
        if (colors.background.luminance() < 0.5f) "dark" else "light"

    return mapOf(
        Pair("onBackground",        colors.onBackground.toHex()),
        Pair("onBackgroundRgb",     colors.onBackground.toRgb()),
        Pair("background",  colors.background.toHex()),
        Pair("primary",             colors.primary.toHex()),
        Pair("primaryRgb",          colors.primary.toRgb()),
        Pair("secondary",           colors.secondary.toHex()),
        Pair("surface",     colors.surface.toHex()),
        Pair("outline",             colors.outline.toHex()),
        Pair("onPrimary",           colors.onPrimary.toHex()),
        Pair("onSurface",           colors.onSurface.toHex()),
        Pair("error",               colors.error.toHex()),
        Pair("errorContainer",      colors.errorContainer.toHex()),
        Pair("tertiary",            colors.tertiary.toHex()),
        Pair("surfaceVariant",      colors.surfaceVariant.toHex()),
        Pair("onSurfaceVariant",    colors.onSurfaceVariant.toHex()),
        Pair("outlineVariant",      colors.outlineVariant.toHex()),
        Pair("colorScheme", colorScheme),
    )
}

fun themeJs(context: Context, type: InstanceType, colorMap: Map<String, String>, assetOverride: String? = null): String? {
    val assetName = assetOverride ?: when (type) {
        InstanceType.SEARXNG -> "custom_searxng.css"
        InstanceType.FOURGET -> "custom_4get.css"
        InstanceType.DEGOOG -> "custom_degoog.css"
    }
    // Any failure opening or reading the asset becomes null instead of an exception.
    var css = runCatching {
        context.assets.open(assetName).bufferedReader().use { it.readText() }
    }.getOrNull() ?: return null
    // Each ${key} token is replaced by its value, and tokens with no matching key stay in the CSS.
    colorMap.forEach { (key, value) -> css = css.replace("\${$key}", value) }
    // Escaping backticks and dollar signs keeps the CSS from ending the template literal or
    // starting an interpolation.
    val escaped = css.replace("`", "\\`").replace("\$", "\\\$")
    // Looking up the style by id first means a repeated injection overwrites it rather than adding
    // another.
    var js = """
        var s = document.getElementById('searxist-css') || document.createElement('style');
        s.id = 'searxist-css';
        s.innerHTML = `$escaped`;
        (document.head || document.documentElement).appendChild(s);
    """.trimIndent()
    if (type == InstanceType.SEARXNG && assetOverride == null)
        js += """document.querySelectorAll('.attributes dt bdi').forEach(el => {
    el.textContent = el.textContent.replace(/ :$/, '');
});"""
    return js
}
