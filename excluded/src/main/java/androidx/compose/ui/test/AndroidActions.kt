/*
 * Clicks a semantics node through touch input and, when the platform supplies a compose
 * accessibility validator, checks its root views; both return the same interaction for chaining.
 */
package androidx.compose.ui.test

import androidx.compose.ui.platform.ViewRootForTest

/**
 * Clicks on the node through touch input.
 */
internal fun SemanticsNodeInteraction.performClickImpl(): SemanticsNodeInteraction {
    return performTouchInput {
        click()
    }
}

internal fun SemanticsNodeInteraction.tryPerformAccessibilityChecks(): SemanticsNodeInteraction {
    val composeAccessibilityValidator = testContext.platform.composeAccessibilityValidator
    if (composeAccessibilityValidator != null) {
        // Several roots can share one Android root view, so distinct checks each view once, on the
        // UI thread.
        testContext.testOwner.getRoots(atLeastOneRootRequired = true)
            .map { (it as ViewRootForTest).view.rootView }
            .distinct()
            .also { views ->
            testContext.testOwner.runOnUiThread {
                views.forEach(composeAccessibilityValidator::check)
            }
        }
    }
    return this
}
