/*
 * Exercises the search screen against the server URL from StandInRule. It covers suggestions while
 * typing, the results URL built from a query, the extra parameters of random mode, and how the
 * results WebView's client routes links and errors. Each test launches with that URL saved and
 * selected through launchWithInstance. Most then use the search helper, which types and submits a
 * query and returns the WebView's last loaded URL.
 */
package xyz.lanmeno.searxist

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter, so the URL is read only once the rule has started its server.
     */
    private val instance get() = standIn.server.url

    private fun type(text: String) = compose.onNodeWithTag("searchBarInput").performTextInput(text)

    @Test
    fun typingListsTheInstancesSuggestionsAndClearingClearsThem() {
        launchWithInstance(instance).use {
            type("SEA")
            // Suggestions arrive asynchronously. Each item's tag is "suggestionItem" followed by
            // its text, and clearing the input must remove them all.
            compose.waitUntilAtLeastOneExists(hasTestTag("suggestionItemsearxng"), 5_000)
            compose.onNodeWithTag("suggestionItemsea shanty").assertExists()
            compose.onNodeWithTag("suggestionItemweather").assertDoesNotExist()
            compose.onNodeWithTag("searchBarInput").performTextClearance()
            compose.waitUntilDoesNotExist(hasTestTag("suggestionItemsearxng"), 5_000)
        }
    }

    @Test
    fun searchingLoadsTheInstancesSearchPageWithTheWholeQuery() {
        launchWithInstance(instance).use {
            // The query is form-encoded ("/" to %2F, space to "+", "%" to %25, "?" to %3F), and
            // the fixed theme parameters always follow it.
            assertEquals(
                "$instance/search?q=AC%2FDC+100%25+what%3F&theme=simple&simple_style=light&infinite_scroll=1",
                compose.search(it, "AC/DC 100% what?")
            )
        }
    }

    @Test
    fun randomModeAddsTheSavedCategoriesAndTimeRange() {
        // Random mode needs the switch on and a pool in all_instances. With only this instance in
        // the pool, the pick is predictable. The saved category fragment is appended as stored,
        // and time_range follows it.
        getSharedPreferences(context).edit()
            .putBoolean("randomize_instance", true)
            .putStringSet("all_instances", setOf(instance))
            .putString("random_instance_category_params", "categories=images%2Cnews")
            .putString("time_range", "week")
            .apply()
        launchWithInstance(instance).use {
            assertEquals(
                "$instance/search?q=weather&theme=simple&simple_style=light&infinite_scroll=1&categories=images%2Cnews&time_range=week",
                compose.search(it, "weather")
            )
        }
    }

    @Test
    fun aTappedSuggestionIsSearchedAndTappingTheQueryBringsItBack() {
        launchWithInstance(instance).use {
            type("wiki")
            compose.waitUntilAtLeastOneExists(hasTestTag("suggestionItemwikipedia"), 5_000)
            // Tapping a suggestion searches for it directly; tapping the results bar then reopens
            // the input holding that query.
            compose.onNodeWithTag("suggestionItemwikipedia").performClick()
            compose.onNodeWithTag("searchBarInResults").assert(hasText("wikipedia"))
            assertTrue(shadowOf(it.webView()).lastLoadedUrl.startsWith("$instance/search?q=wikipedia&"))

            compose.onNodeWithTag("searchBarInResults").performClick()
            compose.onNodeWithTag("searchBarInput").assert(hasText("wikipedia"))
        }
    }

    @Test
    fun linksOnTheInstanceStayInTheWebViewAndOthersOpenInCustomTabs() {
        launchWithInstance(instance).use {
            compose.search(it, "weather")
            val webView = it.webView()
            val client = shadowOf(webView).webViewClient
            // A link without the theme parameters is loaded again with them, in the WebView.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("$instance/stats")))
            val themed = "$instance/stats?theme=simple&simple_style=light&infinite_scroll=1"
            assertEquals(themed, shadowOf(webView).lastLoadedUrl)
            // An already themed URL returns false, so the WebView loads it normally and the
            // rewrite cannot loop.
            assertFalse(client.shouldOverrideUrlLoading(webView, request(themed)))

            // A link to another host starts a VIEW intent with the custom-tabs session extra
            // instead of loading in the WebView.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/page")))
            val started = it.nextStartedActivity()
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://example.org/page", started.dataString)
            assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"))

            // Another server whose address begins with the instance's is not the instance.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("${instance}0/stats")))
            // This shows the host is matched exactly, not by prefix.
            assertEquals("${instance}0/stats", it.nextStartedActivity().dataString)
        }
    }

    @Test
    fun aMainFrameErrorShowsTheErrorPage() {
        launchWithInstance(instance).use {
            val url = compose.search(it, "weather")
            val webView = it.webView()
            val client = shadowOf(webView).webViewClient
            // An error on a subresource leaves the page alone, so the last loaded URL is still the
            // results URL.
            client.onReceivedError(webView, request("$instance/favicon.ico", mainFrame = false), unreachable)
            assertEquals(url, shadowOf(webView).lastLoadedUrl)

            // Only a main-frame error swaps in the bundled error page. Once that page finishes
            // loading, the client injects setLocalizedStrings with the message text.
            client.onReceivedError(webView, request(url), unreachable)
            assertEquals("file:///android_asset/error_page.html", shadowOf(webView).lastLoadedUrl)
            client.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.startsWith("setLocalizedStrings(") && "Unable to connect" in script)
        }
    }
}
