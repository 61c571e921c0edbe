/*
 * Checks which screen the app starts on, based on the saved selection. With none saved,
 * MainActivity shows the welcome text and no search bar. After saveSelectedInstance, it opens the
 * search bar, whose label names the host without its scheme. Both launches run in one test so that
 * the second launch sees the preference written between them.
 */
package xyz.lanmeno.searxist

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheGreetingWithoutAnInstanceAndTheSearchWithOne() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(context.getString(R.string.welcome)).assertExists()
            compose.onNodeWithTag("searchBar").assertDoesNotExist()
        }
        saveSelectedInstance(context, "https://search.example.org")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("searchBar").assertExists()
            compose.onNodeWithText("with search.example.org").assertExists()
            compose.onNodeWithText(context.getString(R.string.welcome)).assertDoesNotExist()
        }
    }
}
