/*
 * Gathers semantics nodes from every root the test owner reports and passes them to a caller's
 * transform, returning its result. Collecting nodes and running the transform both happen on the
 * UI thread.
 */
package androidx.compose.ui.test

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes

internal fun <R> TestOwner.getAllSemanticsNodes(
    atLeastOneRootRequired: Boolean,
    useUnmergedTree: Boolean,
    skipDeactivatedNodes: Boolean = true,
    transform: (Iterable<SemanticsNode>) -> R
): R {
    val roots = getRoots(atLeastOneRootRequired)

    // An empty root list fails only when a root is required; otherwise the transform gets an empty
    // iterable.
    if (atLeastOneRootRequired && roots.isEmpty()) {
        throw IllegalStateException(
            "No compose hierarchies found in the app. Possible reasons include: " +
                "(1) the Activity that calls setContent did not launch; (2) setContent was not " +
                "called; (3) setContent was called before the ComposeTestRule ran. If setContent " +
                "is called by the Activity, make sure the Activity is launched after the " +
                "ComposeTestRule runs"
        )
    }

    return runOnUiThread {
        val semanticsNodes = roots.flatMap {
            // The merged tree is used unless the unmerged one is asked for.
            it.semanticsOwner.getAllSemanticsNodes(
                mergingEnabled = !useUnmergedTree,
                skipDeactivatedNodes = skipDeactivatedNodes
            )
        }
        transform(semanticsNodes)
    }
}
