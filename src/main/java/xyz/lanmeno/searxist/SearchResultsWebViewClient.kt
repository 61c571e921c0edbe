/*
 * Drives the WebView that shows results from one search instance. Links within that instance stay
 * in the WebView and gain default display parameters, while outside http links open in a Custom
 * Tab or another app. Each page start and finish injects a stylesheet built from the bundled
 * custom.css, with placeholders filled from colorMap. The shared isLoading state turns true when a
 * page starts and false when it finishes or the main frame fails. A main-frame failure loads a
 * bundled error page, whose texts are filled from string resources once that page finishes
 * loading.
 */
package xyz.lanmeno.searxist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState
import androidx.core.net.toUri
import org.json.JSONObject

class SearchResultsWebViewClient(
    private val selectedInstance: String,
    private val context: Context,
    private val openInCustomTabs: Boolean,
    private val activity: Activity?,
    private val isLoading: MutableState<Boolean>,
    private val colorMap: Map<String, String>,
    private val webView: WebView
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Links on the chosen instance (same scheme, host and port) stay in the WebView and get
        // default display parameters.
        if (isSameInstance(request.url, selectedInstance)) {
            val uri = url.toUri()
            val modifiedUrl = uri.buildUpon().apply {
                if (!uri.queryParameterNames.contains("theme")) {
                    appendQueryParameter("theme", "simple")
                }
                if (!uri.queryParameterNames.contains("simple_style")) {
                    // Masks uiMode to its night bits, so only the system night setting picks dark
                    // or light.
                    val isDarkMode = (context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    appendQueryParameter("simple_style", if (isDarkMode) "dark" else "light")
                }
                if (!uri.queryParameterNames.contains("infinite_scroll")) {
                    appendQueryParameter("infinite_scroll", "1")
                }
            }.build().toString()
            // The reloaded URL already carries all three parameters, so its second pass returns
            // false and loads normally instead of looping.
            if (modifiedUrl != url) {
                view.loadUrl(modifiedUrl)
                return true
            }
            return false
        }
        // Any URL starting with "http" is handed off and the WebView load is consumed; other
        // schemes return false and WebView handles them itself.
        if (url.startsWith("http") || url.startsWith("https")) {
            if (openInCustomTabs) {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                // Without an activity nothing is launched, but true is still returned, so the link
                // does nothing.
                activity?.let {
                    customTabsIntent.launchUrl(it, url.toUri())
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                activity?.startActivity(intent)
            }
            return true
        }
        return false
    }


    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        super.onPageStarted(view, url, favicon)

        try {
            // The asset is read again on every call. Each "${key}" placeholder is replaced by its
            // colorMap value, so "${primary}" becomes "#123456" when colorMap maps primary to
            // "#123456".
            val customCss = context.assets.open("custom.css").bufferedReader().use { it.readText() }
            var processedCss = customCss
            colorMap.forEach { (key, value) ->
                processedCss = processedCss.replace("\${${key}}", value)
            }

            // The CSS goes inside a JavaScript template literal, so an unescaped backtick would
            // end the literal early.
            val escapedCss = processedCss.replace("`", "\\`")
            val javascript = """
                                    var style = document.createElement('style');
                                    style.innerHTML = `$escapedCss`;
                                    document.head.appendChild(style);
                                """.trimIndent()

            view?.evaluateJavascript(javascript, null)
        } catch (e: Exception) {
            // A missing asset or read failure only logs, and the page keeps its own styling.
            e.printStackTrace()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isLoading.value = false

        try {
            val customCss = context.assets.open("custom.css").bufferedReader().use { it.readText() }
            var processedCss = customCss
            colorMap.forEach { (key, value) ->
                processedCss = processedCss.replace("\${${key}}", value)
            }
            val escapedCss = processedCss.replace("`", "\\`")
            val javascript = """
                                    var style = document.createElement('style');
                                    style.innerHTML = `$escapedCss`;
                                    document.head.appendChild(style);
                                """.trimIndent()
            // The fade to full opacity over 150 ms starts in the callback, so it runs only after
            // the style script has been evaluated.
            view?.evaluateJavascript(javascript) {
                view.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Once the error page has loaded, its texts are set in the user's language.
        webView.url?.let { currentUrl ->
            if (currentUrl.startsWith("file:///android_asset/error_page.html")) {
                view?.context?.let { ctx ->
                    val errorCode = webView.url?.let {
                        it.toUri().getQueryParameter("errorCode")
                    }
                    // A missing or unknown errorCode falls back to the default message. The page
                    // loaded by onReceivedError has no errorCode, so that path always shows the
                    // default.
                    val errorMessageResId = when (errorCode) {
                        "NO_INTERNET" -> R.string.error_page_message_no_internet
                        "TIMEOUT" -> R.string.error_page_message_timeout
                        else -> R.string.error_page_message_default
                    }
                    // Locale lists exist only from API 24, so older devices read the single
                    // deprecated locale field.
                    val currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ctx.resources.configuration.locales.get(0)
                    } else {
                        @Suppress("DEPRECATION")
                        ctx.resources.configuration.locale
                    }
                    val userLanguage = currentLocale.language

                    // JSONObject.toString yields a valid JavaScript object literal with quotes in
                    // translated strings escaped.
                    val jsonStrings = JSONObject().apply {
                        put("connectionError", ctx.getString(R.string.error_page_title))
                        put("unableToConnect", ctx.getString(R.string.error_page_heading))
                        put("notConnected", ctx.getString(errorMessageResId))
                        put("htmlLang", userLanguage)
                    }.toString()

                    // setLocalizedStrings has to be defined by error_page.html, which receives
                    // these four keys.
                    view.evaluateJavascript("setLocalizedStrings($jsonStrings);") {
                        view.animate()
                            .alpha(1f)
                            .setDuration(150)
                            .start()
                    }
                }
            }
        }
    }

    /**
     * This overload takes a request and error object and exists only from API 23.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Failed subresources such as images leave the page in place; only a main-frame failure
        // swaps in the error page.
        if (request?.isForMainFrame == true) {
            isLoading.value = false
            view?.loadUrl("file:///android_asset/error_page.html")
        }
    }

}
