package xyz.lanmeno.searxist

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * The click on an instance row: selects and saves the instance, then opens the search screen with
 * the greeting screen removed from the back stack, as the add dialog's save does.
 */
class InstanceSelectAction(
    private val instanceUrl: String,
    private val context: Context,
    private val navController: NavController,
    private val selectedInstance: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedInstance.value = instanceUrl
        saveSelectedInstance(context, instanceUrl)
        navController.navigate("main_search") {
            // Popping up to the greeting, inclusive, takes the list off the back stack.
            // launchSingleTop keeps a search screen already on top from being added again.
            popUpTo("greeting") { inclusive = true }
            launchSingleTop = true
        }
    }
}
