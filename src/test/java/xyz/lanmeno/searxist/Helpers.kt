package xyz.lanmeno.searxist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * This is the application context, so its preferences are the ones the launched app reads.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Launches the app with [url] saved and selected as a custom instance, as after adding it.
 */
fun launchWithInstance(url: String): ActivityScenario<MainActivity> {
    saveCustomInstance(context, url)
    saveSelectedInstance(context, url)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Goes back as the user's back gesture does, once something on the screen handles it (the
 * expanded search bar registers its handler a frame after it opens).
 */
fun ComposeTestRule.pressBack(scenario: ActivityScenario<MainActivity>) {
    // If no callback were enabled, onBackPressed would fall through to finishing the activity
    // instead of acting as the screen does.
    waitForIdle()
    waitUntil(5_000) {
        var handled = false
        scenario.onActivity { handled = it.onBackPressedDispatcher.hasEnabledCallbacks() }
        handled
    }
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}

/** The WebView that the current screen shows. */
fun ActivityScenario<MainActivity>.webView(): WebView {
    // This is a depth-first search from the decor view that returns the first WebView found. With
    // none found, the !! throws.
    fun View.find(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
    var webView: WebView? = null
    onActivity { webView = it.window.decorView.find() }
    return webView!!
}

/** Searches for [query] from the search screen and gives the URL that the results WebView loaded. */
fun ComposeTestRule.search(scenario: ActivityScenario<MainActivity>, query: String): String {
    onNodeWithTag("searchBarInput").performTextInput(query)
    onNodeWithTag("searchBarInput").performImeAction()
    // This waits for the results bar to show the query before the loaded URL is read.
    onNodeWithTag("searchBarInResults").assert(hasText(query))
    return shadowOf(scenario.webView()).lastLoadedUrl
}

/** A WebView's request for [url], as a page's link or load makes it. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The error a WebView reports when the host can't be reached. */
val unreachable = object : WebResourceError() {
    // ERROR_HOST_LOOKUP is the code WebView reports when a name does not resolve.
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

/** The next activity that the app asked Android to start. */
fun ActivityScenario<MainActivity>.nextStartedActivity(): Intent {
    var intent: Intent? = null
    // The shadow removes the intent it returns. With no started activity the result is null and
    // the !! throws.
    onActivity { intent = shadowOf(it).nextStartedActivity }
    return intent!!
}
