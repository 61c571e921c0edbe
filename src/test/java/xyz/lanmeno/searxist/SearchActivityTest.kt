package xyz.lanmeno.searxist

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Starts SearchActivity with [intent], after checking that Android resolves the intent to it. */
    private fun deliver(intent: Intent): SearchActivity {
        // Resolving through the package manager first makes the manifest's intent filters part of
        // what is tested.
        assertEquals(SearchActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        // Only create() is run, so the forwarding and the finish must already have happened in
        // onCreate.
        return Robolectric.buildActivity(SearchActivity::class.java, intent).create().get()
    }

    private fun assertForwarded(activity: SearchActivity, encodedQuery: String) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(encodedQuery, started.getStringExtra("searchQuery"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selectedTextIsForwardedEncodedToMainActivity() {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "AC/DC & more")
        // Path-style encoding: "/" becomes %2F, each space %20 and "&" %26.
        assertForwarded(deliver(intent), "AC%2FDC%20%26%20more")
    }

    @Test
    fun aLinkWithAQueryIsForwardedEncodedToMainActivity() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("searxist://search?q=what%3F"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertForwarded(deliver(intent), "what%3F")
    }

    @Test
    fun aLinkWithoutAQueryOrAnotherActionStartsNothing() {
        // A link without q and an unhandled action both finish without starting anything.
        for (intent in listOf(Intent(Intent.ACTION_VIEW, Uri.parse("searxist://search")), Intent(Intent.ACTION_SEND))) {
            val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).create().get()
            assertNull(shadowOf(activity).nextStartedActivity)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun mainActivityOpensTheResultsForTheForwardedQuery() {
        saveSelectedInstance(context, "https://search.example.org")
        val intent = Intent(context, MainActivity::class.java).putExtra("searchQuery", "AC%2FDC%20%26%20more")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithTag("searchBarInResults").assert(hasText("AC/DC & more"))
            // The results URL uses form encoding instead, so the same spaces become "+" while %2F
            // and %26 stay.
            assertTrue(shadowOf(it.webView()).lastLoadedUrl.startsWith("https://search.example.org/search?q=AC%2FDC+%26+more&"))
        }
    }
}
