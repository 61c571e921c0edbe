/*
 * Robolectric tests that drive MainActivity's settings screen through Compose and check two
 * things: each choice lands in shared preferences, and the search screen, WebView client and
 * window flags then act on it. The rule at order 0 starts a local server and points the instance
 * list at it before the Compose rule or any activity exists. Tests seed preferences before
 * launching and relaunch to see saved values read back. Private helpers open settings, tap items
 * by string resource and read the window's secure flag.
 */
package xyz.lanmeno.searxist

import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes the server and system property exist before the Compose rule and any launch.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter, because the server is lateinit and only assigned in the rule's before().
     */
    private val instance get() = standIn.server.url
    private val preferences get() = getSharedPreferences(context)

    /** Collapses the search that the app opens on, then taps the settings button. */
    private fun ActivityScenario<MainActivity>.openSettings() {
        compose.pressBack(this)
        compose.onNodeWithTag("settings").performClick()
        // Confirms the settings screen is showing before callers tap anything on it.
        compose.onNodeWithText(context.getString(R.string.select_instance)).assertExists()
    }

    /**
     * Scrolling first lets items below the visible part of the list be clicked.
     */
    private fun tap(text: Int) = compose.onNodeWithText(context.getString(text)).performScrollTo().performClick()

    private fun secure(scenario: ActivityScenario<MainActivity>): Boolean {
        var flags = 0
        // onActivity hands the activity to the block, so the flags are captured through the local
        // var.
        scenario.onActivity { flags = it.window.attributes.flags }
        // Infix `and` binds tighter than `!=`, so this is true only when the FLAG_SECURE bit is
        // set.
        return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }

    @Test
    fun eachSwitchIsSavedAndReadWhereTheAppReadsIt() {
        // Seeds the instance list so random selection has an entry to pick.
        preferences.edit().putStringSet("all_instances", setOf(instance)).apply()
        launchWithInstance(instance).use {
            assertFalse(secure(it))
            it.openSettings()
            // One click per switch toggles each from its starting value, which the assertions
            // below check in opposite directions.
            for (key in listOf("randomize_instance", "open_in_custom_tabs", "enable_zoom_controls", "block_screenshots")) {
                compose.onNodeWithTag(key).performScrollTo().performClick()
            }
            assertTrue(preferences.getBoolean("randomize_instance", false))
            assertFalse(preferences.getBoolean("open_in_custom_tabs", true))

            compose.pressBack(it)
            compose.onNodeWithText(context.getString(R.string.with_random_instances)).assertExists()
            compose.search(it, "weather")
            val webView = it.webView()
            assertFalse(webView.settings.builtInZoomControls)
            // With custom tabs off, an outside link is taken over and opened as a plain
            // ACTION_VIEW with no custom tabs session extra.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://example.org/")))
            val started = it.nextStartedActivity()
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertFalse(started.hasExtra("android.support.customtabs.extra.SESSION"))
        }
        // A fresh launch reads the saved block_screenshots switch, so FLAG_SECURE must now be set.
        ActivityScenario.launch(MainActivity::class.java).use { assertTrue(secure(it)) }
    }

    @Test
    fun chosenCategoriesAndTimeRangeAreSavedAsTheResultsQueryPart() {
        preferences.edit().putBoolean("randomize_instance", true).putStringSet("all_instances", setOf(instance)).apply()
        launchWithInstance(instance).use {
            it.openSettings()
            tap(R.string.category_images)
            tap(R.string.category_social_media)
            tap(R.string.time_range_week)
            // Categories are comma-joined then form-encoded, so the comma becomes %2C and the
            // space becomes +.
            assertEquals("categories=images%2Csocial+media", preferences.getString("random_instance_category_params", null))
            assertEquals("week", preferences.getString("time_range", null))

            compose.pressBack(it)
            compose.search(it, "weather")
            // The saved category part and then the time range follow the search query, each after
            // an `&`.
            assertTrue(shadowOf(it.webView()).lastLoadedUrl.endsWith("&categories=images%2Csocial+media&time_range=week"))
        }
        // At the next start the settings show what was saved; with no category left, nothing is appended.
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openSettings()
            tap(R.string.category_images)
            tap(R.string.category_social_media)
            // Deselecting both leaves an empty string saved, not a missing key.
            assertEquals("", preferences.getString("random_instance_category_params", null))
        }
    }

    @Test
    fun instanceSettingsLoadThePreferencesPageWhoseRootLinkGoesBack() {
        launchWithInstance(instance).use {
            it.openSettings()
            tap(R.string.instance_settings)
            compose.onNodeWithText("Instance Settings").assertExists()
            val webView = it.webView()
            assertEquals("$instance/preferences?simple_style=light", shadowOf(webView).lastLoadedUrl)
            val client = shadowOf(webView).webViewClient
            // A load error on the preferences page swaps in the bundled error page.
            client.onReceivedError(webView, request("$instance/preferences"), unreachable)
            assertEquals("file:///android_asset/error_page.html", shadowOf(webView).lastLoadedUrl)

            // The root of another server whose address begins with the instance's opens outside.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("${instance}0/")))
            assertEquals("${instance}0/", it.nextStartedActivity().dataString)
            // The instance's own root is taken over and returns to the settings screen.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("$instance/")))
            compose.onNodeWithText(context.getString(R.string.select_instance)).assertExists()
        }
    }

    @Test
    fun theWikiShowsItsStepsAndBackReturns() {
        launchWithInstance(instance).use {
            it.openSettings()
            tap(R.string.set_as_default_search_app)
            // Only the first and fourth steps are checked.
            for (step in listOf(R.string.set_as_default_search_app_1, R.string.set_as_default_search_app_4)) {
                compose.onNodeWithText(context.getString(step)).assertExists()
            }
            compose.pressBack(it)
            compose.onNodeWithText(context.getString(R.string.select_instance)).assertExists()
        }
    }
}
