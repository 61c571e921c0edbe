/*
 * Hosts the app's single Compose activity. On creation it installs a splash screen and may block
 * screenshots, based on a stored preference. It then lays out content edge to edge and builds a
 * navigation graph of six string routes. The start route depends on whether getSelectedInstance
 * returns a stored instance. A "searchQuery" intent extra that is not blank is then sent on as a
 * navigation to the search results route.
 */
package xyz.lanmeno.searxist

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import xyz.lanmeno.searxist.ui.theme.SearxistTheme

/**
 * The main activity of the Searxist application.
 *
 * This class is responsible for setting up the UI, including the theme, navigation,
 * and initializing the main screen. It uses Jetpack Compose for the UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, the order the splash screen
        // library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // A missing "block_screenshots" key reads as false, so screenshots stay allowed unless the
        // setting was saved as true.
        val sharedPref = getSharedPreferences("SearxistPreferences", Context.MODE_PRIVATE)
        val blockScreenshots = sharedPref.getBoolean("block_screenshots", false)
        if (blockScreenshots) {
            // The preference is read only here, so a changed setting takes effect the next time
            // the activity is created.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // The window no longer pads content for the system bars, so the content draws behind them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        enableEdgeToEdge()
        setContent {
            SearxistTheme {
                val navController = rememberNavController()
                val context = LocalContext.current
                // When the extra is absent, the query is null and HandleInitialNavigation does
                // nothing.
                val searchQueryFromIntent = intent.getStringExtra("searchQuery")

                Scaffold(modifier = Modifier.fillMaxSize()) {
                    val initialInstanceUrl = getSelectedInstance(context)
                    // For example, with no selected instance stored, the app opens on "greeting";
                    // otherwise it opens straight on "main_search".
                    val startDestination = if (initialInstanceUrl != null) "main_search" else "greeting"
                    NavHost(
                        navController = navController,
                        startDestination = startDestination,
                    ) {
                        composable("greeting") {
                            GreetingScreen(navController,context)
                        }
                        composable("main_search") {
                            MainSearchScreen(navController)
                        }
                        composable("settings") {
                            SettingsScreen(navController)
                        }
                        composable("searchResults/{query}") { navBackStackEntry ->
                            val query = navBackStackEntry.arguments?.getString("query") ?: ""
                            SearchResultsScreen(navController, query)
                        }
                        composable("wiki") {
                            WikiScreen(navController)
                        }
                        composable("instance_settings") {
                            InstanceSettingsScreen(navController)
                        }
                    }
                    // After the NavHost, which gives the controller its graph before this navigates.
                    HandleInitialNavigation(navController, searchQueryFromIntent)
                }
            }
        }
    }
}

@Composable
fun HandleInitialNavigation(
    navController: NavHostController,
    query: String?
) {
    // The effect is keyed on the query, so recompositions with the same value do not navigate
    // again.
    LaunchedEffect(query) {
        if (!query.isNullOrBlank()) {
            navController.navigate("searchResults/$query")
        }
    }
}
