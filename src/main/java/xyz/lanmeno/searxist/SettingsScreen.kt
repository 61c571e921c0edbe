/*
 * Shows the settings list and writes each change straight into the shared preferences, where the
 * other screens read it. Three rows only navigate. Each switch keeps its own remembered state,
 * seeded from its preference key. The category checkboxes and time-range radio buttons keep their
 * state in SettingsScreen itself. The categories are stored as an encoded query fragment rather
 * than a set, so loading decodes the fragment back to ids, and every toggle rebuilds the whole
 * fragment in the fixed list order.
 */
package xyz.lanmeno.searxist

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import java.net.URLDecoder
import java.net.URLEncoder

// SearXNG's category ids, in the order the settings list them, with their names.
private val categories = listOf(
    "general" to R.string.category_general,
    "images" to R.string.category_images,
    "videos" to R.string.category_videos,
    "news" to R.string.category_news,
    "map" to R.string.category_map,
    "music" to R.string.category_music,
    "it" to R.string.category_it,
    "science" to R.string.category_science,
    "files" to R.string.category_files,
    "social media" to R.string.category_social_media,
)

/**
 * Time-range ids, each with its label, saved as they are under "time_range". "any" is the value
 * used when nothing has been saved yet.
 */
private val timeRanges = listOf(
    "any" to R.string.time_range_any,
    "day" to R.string.time_range_day,
    "week" to R.string.time_range_week,
    "month" to R.string.time_range_month,
    "year" to R.string.time_range_year,
)

/**
 * The preferences that the other screens read, and the way to the routes nothing else reaches.
 * The categories are saved as the query part that SearchResultsScreen appends in random mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavController) {
    // The states below are seeded from these preferences only once, when first remembered, so a
    // change written elsewhere while this screen is shown is not picked up.
    val preferences = getSharedPreferences(LocalContext.current)
    // Decodes the stored fragment back to ids. For example, "categories=images%2Cnews" loses its
    // prefix, decodes to "images,news" and splits into {images, news}. With nothing saved,
    // splitting the empty string gives a set holding one empty id, which matches no category, so
    // every box starts unchecked.
    var chosenCategories by remember {
        val saved = preferences.getString("random_instance_category_params", "") ?: ""
        mutableStateOf(URLDecoder.decode(saved.removePrefix("categories="), "UTF-8").split(",").toSet())
    }
    // getString may return null, so the elvis operator keeps "any" as the fallback in both cases.
    var timeRange by remember { mutableStateOf(preferences.getString("time_range", "any") ?: "any") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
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
                .verticalScroll(rememberScrollState())
        ) {
            // Opens the greeting route. Choosing an instance there goes through
            // InstanceSelectAction, which pops the greeting entry and opens main_search as single
            // top.
            SettingsLink(R.string.select_instance, null) { navController.navigate("greeting") }
            SettingsLink(R.string.instance_settings, R.string.instance_settings_description) {
                navController.navigate("instance_settings")
            }
            // The "wiki" route is the WikiScreen help page, whose body repeats this row's
            // description.
            SettingsLink(R.string.set_as_default_search_app, R.string.set_as_default_search_app_description) {
                navController.navigate("wiki")
            }
            // The last argument is only what the switch shows when its key has never been written;
            // nothing is stored until the user toggles it.
            SettingsSwitch(preferences, "randomize_instance", R.string.randomize_instance, R.string.randomize_instance_description, false)
            SettingsSwitch(preferences, "open_in_custom_tabs", R.string.open_in_custom_tabs, R.string.open_in_custom_tabs_description, true)
            SettingsSwitch(preferences, "enable_zoom_controls", R.string.enable_zoom_controls, R.string.enable_zoom_controls_description, true)
            // MainActivity reads this one before it sets its content, so it takes effect at the next start.
            SettingsSwitch(preferences, "block_screenshots", R.string.block_screenshots, R.string.block_screenshots_description, false)

            // A null onClick turns this into a plain heading that cannot be tapped.
            SettingsLink(R.string.default_categories, R.string.default_categories_description, null)
            categories.forEach { (id, name) ->
                val checked = id in chosenCategories
                // The Checkbox has no handler of its own, so the whole row is the single tap
                // target through toggleable.
                ListItem(
                    headlineContent = { Text(stringResource(name)) },
                    leadingContent = { Checkbox(checked = checked, onCheckedChange = null) },
                    modifier = Modifier.toggleable(checked) {
                        // The fragment is rebuilt from the categories list, not from the set, so
                        // its order is fixed: checking news and then images still saves
                        // "categories=images%2Cnews". The encoder turns the comma into %2C and the
                        // space in "social media" into "+". Unchecking every box saves an empty
                        // string instead of a bare "categories=".
                        chosenCategories = if (it) chosenCategories + id else chosenCategories - id
                        val ids = categories.map { category -> category.first }.filter { category -> category in chosenCategories }
                        val params = if (ids.isEmpty()) "" else "categories=${URLEncoder.encode(ids.joinToString(","), "UTF-8")}"
                        preferences.edit().putString("random_instance_category_params", params).apply()
                    }
                )
            }

            SettingsLink(R.string.time_range, R.string.time_range_description, null)
            timeRanges.forEach { (id, name) ->
                ListItem(
                    headlineContent = { Text(stringResource(name)) },
                    leadingContent = { RadioButton(selected = timeRange == id, onClick = null) },
                    modifier = Modifier.selectable(timeRange == id) {
                        // The saved id is the same one the radio button compares against, so the
                        // new selection shows at once while apply writes in the background.
                        timeRange = id
                        preferences.edit().putString("time_range", id).apply()
                    }
                )
            }
        }
    }
}

/**
 * A null description drops the supporting line, and a null onClick leaves the row unclickable.
 */
@Composable
private fun SettingsLink(title: Int, description: Int?, onClick: (() -> Unit)?) {
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = description?.let { { Text(stringResource(it)) } },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    )
}

/**
 * The checked state is remembered per call site and read from the key only on first composition.
 * The key doubles as the test tag, so tests find a switch by its preference name.
 */
@Composable
private fun SettingsSwitch(preferences: SharedPreferences, key: String, title: Int, description: Int, default: Boolean) {
    var checked by remember { mutableStateOf(preferences.getBoolean(key, default)) }
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = { Text(stringResource(description)) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.testTag(key).toggleable(checked) {
            checked = it
            preferences.edit().putBoolean(key, it).apply()
        }
    )
}
