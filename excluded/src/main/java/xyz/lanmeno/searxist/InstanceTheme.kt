package xyz.lanmeno.searxist

import android.content.Context
import unnamed.ew
import unnamed.lw
import unnamed.sq1
import unnamed.t53
import unnamed.x52

fun themeColorMap(colors: lw): Map<String, String> {
    // Picks the scheme from the background's luminance, so a background below 0.5 yields "dark".
    val colorScheme =
        if (colors.n.luminance() < 0.5f) "dark" else "light"

    // Keys must match the ${key} placeholders in the CSS assets; the Rgb variants give "r, g, b"
    // for use inside rgba().
    val colorMap = sq1.b0(
        x52("onBackground",        colors.o.toHex()),
        x52("onBackgroundRgb",     colors.o.toRgb()),
        x52("background",  colors.n.toHex()),
        x52("primary",             colors.a.toHex()),
        x52("primaryRgb",          colors.a.toRgb()),
        x52("secondary",           colors.f.toHex()),
        x52("surface",     colors.p.toHex()),
        x52("outline",             colors.A.toHex()),
        x52("onPrimary",           colors.b.toHex()),
        x52("onSurface",           colors.q.toHex()),
        x52("error",               colors.w.toHex()),
        x52("errorContainer",      colors.y.toHex()),
        x52("tertiary",            colors.j.toHex()),
        x52("surfaceVariant",      colors.r.toHex()),
        x52("onSurfaceVariant",    colors.s.toHex()),
        x52("outlineVariant",      colors.B.toHex()),
        x52("colorScheme", colorScheme),
    )
    return colorMap
}

fun themeJs(context: Context, type: InstanceType, colorMap: Map<String, String>, assetOverride: String? = null): String? {
    val assetName = assetOverride ?: when (type) {
        InstanceType.SEARXNG -> "custom_searxng.css"
        InstanceType.FOURGET -> "custom_4get.css"
        InstanceType.DEGOOG -> "custom_degoog.css"
    }
    // A missing or unreadable asset yields null instead of an exception, so callers inject
    // nothing.
    var css = runCatching {
        context.assets.open(assetName).bufferedReader().use { it.readText() }
    }.getOrNull() ?: return null
    // Placeholders left unmatched by any key stay in the CSS as literal text.
    colorMap.forEach { (key, value) -> css = css.replace("\${$key}", value) }
    // Backticks and dollar signs are escaped so the CSS cannot close the JS template literal or
    // open a ${} interpolation.
    val escaped = css.replace("`", "\\`").replace("\$", "\\\$")
    // Reuses the style element by id, so repeated injection replaces the CSS rather than stacking
    // copies.
    var js = t53.Q("""
        var s = document.getElementById('searxist-css') || document.createElement('style');
        s.id = 'searxist-css';
        s.innerHTML = `$escaped`;
        (document.head || document.documentElement).appendChild(s);
    """)
    // Only the default SearXNG stylesheet also strips a trailing " :" from attribute labels.
    if (type == InstanceType.SEARXNG && assetOverride == null)
        js += """document.querySelectorAll('.attributes dt bdi').forEach(el => {
    el.textContent = el.textContent.replace(/ :$/, '');
});"""
    return js
}

/**
 * Channels in 0..1 scale to 0..255 and truncate, e.g. 0.5 gives 127, formatted "#7f...".
 */
fun ew.toHex() = ew.g(this).let { r ->
        val g = ew.f(this)
        val b = ew.d(this)
        "#%02x%02x%02x".format((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
    }

fun ew.toRgb() = ew.g(this).let { r ->
        val g = ew.f(this)
        val b = ew.d(this)
        "%d, %d, %d".format((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
    }
