package xyz.lanmeno.searxist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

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
    waitUntil {
        var handled = false
        scenario.onActivity { handled = it.onBackPressedDispatcher.hasEnabledCallbacks() }
        handled
    }
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}

/** The WebView that the current screen shows. */
fun ActivityScenario<MainActivity>.webView(): WebView {
    fun View.find(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
    var webView: WebView? = null
    onActivity { webView = it.window.decorView.find() }
    return webView!!
}
