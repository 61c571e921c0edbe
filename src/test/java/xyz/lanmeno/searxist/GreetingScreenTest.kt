/*
 * Drives the greeting screen through the real MainActivity under Robolectric. It covers the
 * fetched instance list, choosing a row, the add-custom-instance dialog, removing custom
 * instances, and the fallbacks when the list cannot be fetched or parsed. StandInRule has order 0,
 * so its server is running before the empty compose rule attaches to the activity that
 * ActivityScenario launches. Rows are located by the tag "instanceSelection" plus the exact URL,
 * so any change to how URLs are normalised or tagged breaks these lookups.
 */
package xyz.lanmeno.searxist

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GreetingScreenTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The URL must match the row's exactly, including the trailing slash that the listed instances
     * carry.
     */
    private fun row(url: String) = compose.onNodeWithTag("instanceSelection$url")

    /**
     * Rows appear only after the asynchronous fetch, so tests wait up to ten seconds for one
     * before asserting.
     */
    private fun waitForRow(url: String) =
        compose.waitUntilAtLeastOneExists(hasTestTag("instanceSelection$url"), 10_000)

    @Test
    @Config(qualifiers = "w411dp-h891dp") // tall enough for the whole list; dialogs freeze with it
    fun listShowsTheHttpsInstancesSortedWithTheirTags() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForRow("https://delta.example.org/")
            // The top edges must already be in ascending order, so the rows sit top to bottom in
            // this order, which is alphabetical by host.
            val tops = listOf("alpha.example.org", "charlie.example.net", "delta.example.org")
                .map { row("https://$it/").fetchSemanticsNode().boundsInRoot.top }
            assertEquals(tops.sorted(), tops)
            // The http grade comes before the tls one; the country is the first matching IP's.
            row("https://alpha.example.org/").assert(hasText("v2025.12.1")).assert(hasText("99.90% uptime"))
                .assert(hasText("A+")).assert(hasText("DE"))
            // The first IP's CIDR isn't listed, so the country comes from the second.
            row("https://delta.example.org/").assert(hasText("B")).assert(hasText("FR"))
            // An instance with no version, uptime, grades or country shows the single fallback
            // text instead.
            row("https://charlie.example.net/").assert(hasText(context.getString(R.string.no_metadata_available)))
            // The http-only instance is filtered out of the list entirely.
            compose.onAllNodesWithText("http://plain.example.org/").assertCountEquals(0)
        }
    }

    @Test
    fun choosingAnInstanceSavesItAndOpensTheSearch() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForRow("https://alpha.example.org/")
            // The row click saves the instance and navigates to main_search. The search bar's
            // label then shows the URL without its scheme.
            row("https://alpha.example.org/").performClick()
            compose.onNodeWithTag("searchBar").assertExists()
            compose.onNodeWithText("with alpha.example.org/").assertExists()
            assertEquals("https://alpha.example.org/", getSelectedInstance(context))
        }
    }

    @Test
    fun addingACustomInstanceNormalisesSavesAndSelectsItOrShowsInvalidUrl() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Saving an empty field, and then "not a host", both show the invalid-URL message and
            // store nothing, neither a custom instance nor a selection.
            compose.onNodeWithTag("addCustomInstance").performClick()
            compose.onNodeWithTag("addCustomInstanceSave").performClick()
            compose.onNodeWithText(context.getString(R.string.invalid_url)).assertExists()
            compose.onNodeWithTag("customInstanceUrl").performTextInput("not a host")
            compose.onNodeWithTag("addCustomInstanceSave").performClick()
            compose.onNodeWithText(context.getString(R.string.invalid_url)).assertExists()
            assertTrue(getCustomInstances(context).isEmpty())
            assertNull(getSelectedInstance(context))

            compose.onNodeWithTag("customInstanceUrl").performTextClearance()
            // Normalisation adds the https scheme and drops the trailing slash, and the result is
            // both saved and selected.
            compose.onNodeWithTag("customInstanceUrl").performTextInput("search.example.com/")
            compose.onNodeWithTag("addCustomInstanceSave").performClick()
            compose.onNodeWithTag("searchBar").assertExists()
            assertEquals(listOf("https://search.example.com"), getCustomInstances(context))
            assertEquals("https://search.example.com", getSelectedInstance(context))
        }
    }

    @Test
    fun removingACustomInstanceClearsTheSelectionOnlyWhenItWasSelected() {
        // Written before launch, so the app starts on the search screen with "mine" selected.
        saveCustomInstance(context, "https://mine.example.com")
        saveCustomInstance(context, "https://other.example.com")
        saveSelectedInstance(context, "https://mine.example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Goes back once on the search screen, then reaches the greeting route through
            // settings.
            compose.pressBack(it)
            compose.onNodeWithTag("settings").performClick()
            compose.onNodeWithText(context.getString(R.string.select_instance)).performClick()
            // The order matters. Removing "other" first shows that the selection survives removing
            // an unselected instance; removing "mine" then clears the selection.
            for (url in listOf("https://other.example.com", "https://mine.example.com")) {
                compose.onNode(
                    hasContentDescription(context.getString(R.string.remove))
                        and hasAnyAncestor(hasTestTag("instanceSelection$url"))
                ).performClick()
                row(url).assertDoesNotExist()
                assertTrue(url !in getCustomInstances(context))
                if (url == "https://other.example.com") assertEquals("https://mine.example.com", getSelectedInstance(context))
            }
            assertNull(getSelectedInstance(context))
        }
    }

    @Test
    fun savedCustomInstancesShowWhileTheListCantBeFetched() {
        // Points the fetch at a path that answers with an error status, so only the saved custom
        // instance can fill the list. The loading text must be gone rather than waiting forever.
        System.setProperty("searxist.instances_url", "${standIn.server.url}/missing.json")
        saveCustomInstance(context, "https://mine.example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForRow("https://mine.example.com")
            row("https://mine.example.com").assert(hasText(context.getString(R.string.custom_instance)))
            compose.onNodeWithText(context.getString(R.string.loading_instances)).assertDoesNotExist()
        }
    }

    @Test
    fun fetchInstancesGivesAnEmptyListForAnErrorStatusOrBadJson() {
        System.setProperty("searxist.instances_url", "${standIn.server.url}/missing.json")
        // An error status gives an empty list rather than an exception.
        assertEquals(emptyList<InstanceEntry>(), runBlocking { fetchInstances() })

        // A second server on a free loopback port, chosen by port 0, answers 200 with JSON cut off
        // mid-object.
        val badJson = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        badJson.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("{\"instances\": {".toByteArray()) }
        }
        badJson.start()
        try {
            System.setProperty("searxist.instances_url", "http://127.0.0.1:${badJson.address.port}/")
            assertEquals(emptyList<InstanceEntry>(), runBlocking { fetchInstances() })
        } finally {
            badJson.stop(0)
        }
    }
}
