/*
 * Shows the selected search instance's preferences page in a WebView inside a screen with a back
 * button and a loading spinner. The instance address comes from shared preferences, and the page
 * gets a light or dark style parameter. The WebView client keeps the instance's own pages in the
 * view and sends outside http links to a custom tab or another app. On each page load it fills
 * colour placeholders in a bundled stylesheet and injects it. The view stays transparent until the
 * page finishes, then fades in. A shared loading flag links the WebView callbacks to the spinner
 * in the top bar.
 */
package xyz.lanmeno.searxist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

// Extension function to convert Compose Color to Hex
fun Color.toHex(): String = "#%02x%02x%02x".format(
    (red * 255).toInt(),
    (green * 255).toInt(),
    (blue * 255).toInt()
)

// Extension function to convert Compose Color to RGB
fun Color.toRgb(): String = "%d, %d, %d".format(
    (red * 255).toInt(),
    (green * 255).toInt(),
    (blue * 255).toInt()
)

// InstanceSettingsScreen composable with loading state
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InstanceSettingsScreen(navController: NavController) {
    val context = LocalContext.current
    // This is null when the context is not an Activity; the custom-tab branch below then opens
    // nothing but still swallows the link.
    val activity = context as? Activity
    val preferences: SharedPreferences =
        context.getSharedPreferences("SearxistPreferences", Context.MODE_PRIVATE)
    // With no instance chosen yet, the bundled error page path is used as the base.
    val basePath = preferences.getString("selected_instance", "file:///android_asset/error_page.html")
    // The trailing slash is dropped so that appending "/preferences" gives a single slash.
    val instanceBase = basePath?.removeSuffix("/")

    // For example, the base ".../" in night mode becomes ".../preferences?simple_style=dark".
    val preferencesUri = Uri.parse("$instanceBase/preferences").buildUpon().apply {
        // A simple_style parameter is only added when the parsed preferences URI does not already
        // carry one.
        if (!Uri.parse("$instanceBase/preferences").queryParameterNames.contains("simple_style")) {
            val isNightMode = (context.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            appendQueryParameter("simple_style", if (isNightMode) "dark" else "light")
        }
    }.build()
    val settingsUrl = preferencesUri.toString()
    // Both switches default to on when the preference has never been saved.
    val openInCustomTabs = preferences.getBoolean("open_in_custom_tabs", true)
    val enableZoomControls = preferences.getBoolean("enable_zoom_controls", true)

    // The top bar spinner reads this state, and the WebView callbacks write it, so the spinner
    // tracks page loads.
    val isLoading = remember { mutableStateOf(true) }

    // Built from the current colour scheme; it fills the stylesheet placeholders and is also a key
    // for the remembered factory below.
    val colorMap = themeColorMap(MaterialTheme.colorScheme)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Instance Settings") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    if (isLoading.value) {
                        // Drawn only while a page is loading; it disappears once onPageFinished or
                        // a main-frame error clears the flag.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(32.dp)
                                .padding(top = 8.dp, end = 16.dp),
                            strokeCap = StrokeCap.Round
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)

        // remember caches the factory lambda and builds a new one only when one of the captured
        // values it is keyed on changes.
        AndroidView(
            factory = remember(
                instanceBase,
                navController,
                openInCustomTabs,
                activity,
                context,
                colorMap,
                enableZoomControls,
                settingsUrl
            ) {
                { ctx: Context ->
                    WebView(ctx).apply {
                        // The view starts invisible so the unstyled page is never shown;
                        // onPageFinished fades it in after the styles are injected.
                        alpha = 0f
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        // Page scripts can reach a WebAppInterface object under the name
                        // "Android".
                        addJavascriptInterface(WebAppInterface(ctx), "Android")
                        webViewClient = object : WebViewClient() {
                            // Returning true stops the WebView from loading the URL itself, and
                            // returning false lets it load normally.
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                val newUrl = request.url
                                val url = newUrl.toString()
                                // A link to the instance's root path, as judged by isSameInstance,
                                // closes this screen instead of showing the instance's start page.
                                if (instanceBase != null && newUrl.path == "/" && isSameInstance(newUrl, instanceBase)) {
                                    navController.popBackStack()
                                    return true
                                }
                                // Any other page on the same instance loads inside this view.
                                if (isSameInstance(newUrl, instanceBase ?: "")) {
                                    return false
                                }
                                // Outside http and https links open in a custom tab or in
                                // whichever app handles ACTION_VIEW, and the WebView skips them.
                                if (url.startsWith("http")) {
                                    if (openInCustomTabs) {
                                        activity?.let {
                                            val customTabsIntent = CustomTabsIntent.Builder().build()
                                            customTabsIntent.launchUrl(it, newUrl)
                                        }
                                    } else {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, newUrl))
                                    }
                                    return true
                                }
                                // A URL that is neither on the instance nor http is left for the
                                // WebView to handle.
                                return false
                            }

                            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                                super.onPageStarted(view, url, favicon)
                                // Every navigation, including the error page, shows the spinner
                                // again.
                                isLoading.value = true
                                try {
                                    // The asset is read on each page start. Each "${key}" in it is
                                    // replaced with that key's colour string from colorMap.
                                    val cssContent = context.assets.open("custom_settings.css").bufferedReader().use { it.readText() }
                                    var processedCss = cssContent
                                    colorMap.forEach { (key, value) ->
                                        processedCss = processedCss.replace("\${$key}", value)
                                    }
                                    // Backticks and dollar signs are escaped so the CSS can sit
                                    // inside a JavaScript template literal without ending it or
                                    // being read as a placeholder.
                                    val escapedCss = processedCss.replace("`", "\\`").replace("$", "\\\$")
                                    val jsCode = """
                                        var style = document.createElement('style');
                                        style.innerHTML = `$escapedCss`;
                                        document.head.appendChild(style);
                                    """.trimIndent()
                                    // No result callback is needed here. The same stylesheet is
                                    // injected again in onPageFinished.
                                    view?.evaluateJavascript(jsCode, null)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Clearing the flag here hides the spinner even if the stylesheet
                                // injection that follows throws.
                                isLoading.value = false
                                try {
                                    val cssContent = context.assets.open("custom_settings.css").bufferedReader().use { it.readText() }
                                    var processedCss = cssContent
                                    colorMap.forEach { (key, value) ->
                                        processedCss = processedCss.replace("\${$key}", value)
                                    }
                                    val escapedCss = processedCss.replace("`", "\\`").replace("$", "\\\$")
                                    val jsCode = """
                                        var style = document.createElement('style');
                                        style.innerHTML = `$escapedCss`;
                                        document.head.appendChild(style);
                                    """.trimIndent()
                                    // The fade-in runs only in the callback, after the style
                                    // script has been evaluated, and takes 150 ms.
                                    view?.evaluateJavascript(jsCode) {
                                        view.animate()
                                            .alpha(1f)
                                            .setDuration(150)
                                            .start()
                                    }
                                } catch (e: Exception) {
                                    // If reading or injecting the stylesheet fails, the exception
                                    // is only printed, so the view stays at alpha 0.
                                    e.printStackTrace()
                                }
                            }

                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                super.onReceivedError(view, request, error)
                                // Check if the error occurred for the main frame
                                if (request?.isForMainFrame == true) {
                                    isLoading.value = false
                                    // Loading the bundled error page sends it through
                                    // onPageStarted and onPageFinished as well, so it gets the
                                    // same styling and fade-in.
                                    view?.loadUrl("file:///android_asset/error_page.html")
                                }
                            }
                        }
                        settings.apply {
                            // Required both for the injected style scripts and for the instance
                            // page's own scripts.
                            javaScriptEnabled = true
                            // Together these lay the page out at its viewport width and zoom out
                            // to fit the screen.
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            // Pinch zoom follows the user preference, while the on-screen zoom
                            // buttons are always hidden.
                            builtInZoomControls = enableZoomControls
                            displayZoomControls = false
                        }
                        // The page starts at 95 percent scale.
                        setInitialScale(95)
                        loadUrl(settingsUrl)
                    }
                }
            },
            modifier = modifier
        )
    }
}
