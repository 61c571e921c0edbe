package xyz.lanmeno.searxist

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario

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
