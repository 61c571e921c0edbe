/*
 * Shows a static help page reached from the settings row about the default search app. It displays
 * that row's description text and then four step strings, one per paragraph, in list order. It
 * reads and writes no state; the back arrow only pops the back stack, returning to whichever
 * screen opened it.
 */
package xyz.lanmeno.searxist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * How to make the app the default search app: a short description, then the steps in order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WikiScreen(navController: NavController) {
    // The padding is applied before verticalScroll, so the margins stay outside the scrolling area
    // while the text scrolls within them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.set_as_default_search_app)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.set_as_default_search_app_description))
            // The steps appear in this list's order, so a new step needs its string resource
            // inserted here at the right place; spacedBy keeps 12dp between every paragraph.
            listOf(
                R.string.set_as_default_search_app_1,
                R.string.set_as_default_search_app_2,
                R.string.set_as_default_search_app_3,
                R.string.set_as_default_search_app_4,
            ).forEach { Text(stringResource(it)) }
        }
    }
}
