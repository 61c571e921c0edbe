/*
 * Lets the user pick a search server on first run and keeps that choice, plus any custom server
 * URLs, in one private SharedPreferences file. GreetingScreen loads the remote list through
 * fetchInstances and the saved custom URLs on first composition, merges them with custom entries
 * first, and writes the merged URLs back. Each merged entry is drawn by GreetingInstanceItem,
 * which shares the selection state and the custom list with the screen. A typed URL passes through
 * normalizeUrl before it is stored, selected and used to navigate to "main_search". The colour
 * helpers map an uptime percentage or a letter grade to theme colours.
 */
package xyz.lanmeno.searxist

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every helper below opens the same file through this function, so the keys "selected_instance",
 * "custom_instances" and "all_instances" share one store.
 */
fun getSharedPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences("SearxistPreferences", Context.MODE_PRIVATE)
}

/**
 * apply() writes to disk in the background, but the in-memory value changes at once, so a
 * following getSelectedInstance already sees the new URL.
 */
fun saveSelectedInstance(context: Context, selectedInstance: String) {
    getSharedPreferences(context).edit().putString("selected_instance", selectedInstance).apply()
}

/**
 * Gives null until a selection has been saved; GreetingScreen uses that null to enable its
 * back-blocking handler.
 */
fun getSelectedInstance(context: Context): String? {
    return getSharedPreferences(context).getString("selected_instance", null)
}

/**
 * The stored value is a set, so the list has no defined order and is empty when nothing has been
 * saved.
 */
fun getCustomInstances(context: Context): List<String> {
    return getSharedPreferences(context).getStringSet("custom_instances", emptySet())?.toList()
        ?: emptyList()
}

/**
 * The set from getStringSet is copied before it is changed, because SharedPreferences does not
 * allow editing the returned set in place.
 */
fun saveCustomInstance(context: Context, url: String) {
    val sharedPref = getSharedPreferences(context)
    val set = sharedPref.getStringSet("custom_instances", emptySet())?.toMutableSet() ?: mutableSetOf()
    set.add(url.trimEnd('/'))
    sharedPref.edit().putStringSet("custom_instances", set).apply()
}

fun saveAllInstances(context: Context, instances: List<String>) {
    // Stored as a set, so duplicate URLs collapse and the list order is not kept.
    getSharedPreferences(context).edit().putStringSet("all_instances", instances.toSet()).apply()
}

fun removeCustomInstancePersist(context: Context, url: String) {
    val sharedPref = getSharedPreferences(context)
    val set = sharedPref.getStringSet("custom_instances", emptySet())?.toMutableSet() ?: mutableSetOf()
    // Removal matches the exact stored string, so a URL that differs from it only by a trailing
    // slash removes nothing.
    set.remove(url)
    sharedPref.edit().putStringSet("custom_instances", set).apply()
}

/**
 * Composable because it reads the theme; the thresholds are percentages, e.g. 99.7 gives primary,
 * 97.0 secondary, 90.0 error and null onSurfaceVariant.
 */
@Composable
fun getUptimeColor(uptime: Double?): Color {
    return when {
        uptime == null -> MaterialTheme.colorScheme.onSurfaceVariant
        uptime >= 99.5 -> MaterialTheme.colorScheme.primary
        uptime >= 95.0 -> MaterialTheme.colorScheme.secondary
        else -> MaterialTheme.colorScheme.error
    }
}

@Composable
fun getGradeColor(grade: String?): Color {
    // Only the first non-blank character counts, case-insensitively: " a+" gives primary, "b"
    // secondary, "E" onSurfaceVariant; a null, empty or blank grade returns through the elvis
    // branch.
    when (grade?.trim()?.firstOrNull()?.uppercaseChar() ?: return MaterialTheme.colorScheme.onSurfaceVariant) {
        'A' -> return MaterialTheme.colorScheme.primary
        'B' -> return MaterialTheme.colorScheme.secondary
        'C', 'D', 'F' -> return MaterialTheme.colorScheme.error
        else -> return MaterialTheme.colorScheme.onSurfaceVariant
    }
}

fun normalizeUrl(input: String): String? {
    val base = input.trim()
        .let { if (!it.startsWith("http://") && !it.startsWith("https://")) "https://$it" else it }

    return try {
        val uri = URI(base).normalize()

        val scheme = uri.scheme ?: return null

        // Any scheme other than http or https is rejected.
        if (scheme !in listOf("http", "https")) return null
        if (uri.host.isNullOrBlank() || uri.host.contains(" ")) return null

        uri.toString().removeSuffix("/")
    } catch (e: Exception) {
        // A malformed URI throws here, and the caller receives null, which the add dialog shows as
        // an error.
        Log.e("Searxist", "Error normalizing URL '$base': ${e.message}", e)
        null
    }
}

@Composable
fun GreetingScreen(navController: NavController, context: Context) {
    val snackbarHostState = remember { SnackbarHostState() }
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current
    val scope = rememberCoroutineScope()
    var showInfoDialog by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }
    var newUrl by remember { mutableStateOf("") }
    var urlError by remember { mutableStateOf(false) }
    // The state object itself is kept, not just its value, so GreetingInstanceItem can read and
    // write the same selection that the back handler checks.
    val selectedInstanceState = remember { mutableStateOf(getSelectedInstance(context)) }
    var selectedInstance by selectedInstanceState
    var instances by remember { mutableStateOf<List<InstanceEntry>>(emptyList()) }
    // A snapshot list, so adding at the front (in the add dialog) recomposes the merged list.
    val customInstances = remember { mutableStateListOf<InstanceEntry>() }

    // Going back is blocked until an instance has been chosen
    BackHandler(enabled = selectedInstance == null) {
        // showSnackbar suspends, so it runs in the remembered scope instead of the back callback.
        scope.launch { snackbarHostState.showSnackbar("Please select a server before continuing") }
    }

    // The custom entries load only after the network call returns, since fetchInstances suspends;
    // they carry no data, and isCustom is true.
    LaunchedEffect(Unit) {
        instances = fetchInstances()
        val customList = getCustomInstances(context)
        customInstances.clear()
        customInstances.addAll(customList.map { InstanceEntry(url = it, data = null, cidrData = null, isCustom = true) })
    }

    // The key is a copy of customInstances, because the list object stays the same when entries
    // are added. Comparing copies by content makes the merge recompute. The stable sort keeps
    // custom entries first in their own order.
    val allInstances = remember(instances, customInstances.toList()) {
        (customInstances + instances)
            .sortedByDescending { it.isCustom }
    }

    LaunchedEffect(allInstances) {
        // Nothing is saved while the list is empty, so a failed fetch with no custom entries
        // leaves any previously stored "all_instances" untouched.
        if (allInstances.isNotEmpty()) {
            saveAllInstances(context, allInstances.map { it.url })
        }
    }

    // The fetch runs on the IO dispatcher in the screen's scope without being awaited, so the
    // custom list fills at once; whichever fetch finishes last sets instances.
    LaunchedEffect(Unit) {
        scope.launch(Dispatchers.IO) {
            instances = fetchInstances()
        }
        val customList = getCustomInstances(context)
        customInstances.clear()
        customInstances.addAll(customList.map { InstanceEntry(url = it, data = null, cidrData = null, isCustom = true) })
    }

    // The Scaffold's inner padding is ignored; the Column sets its own fixed padding.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState, Modifier.fillMaxWidth()) }
    ) { _ ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 18.dp, end = 18.dp, top = 48.dp, bottom = 0.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.wordmark),
                contentDescription = "searxist",
                modifier = Modifier.size(200.dp, 48.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onBackground)
            )
            Spacer(modifier = Modifier.height(32.dp))
            Text(
                text = stringResource(id = R.string.welcome),
                fontWeight = FontWeight.Normal,
                fontSize = 24.sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(id = R.string.instance_selection),
                    fontWeight = FontWeight.Normal,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { showInfoDialog = true }) {
                    infoIcon().invoke()
                }
            }
            if (showInfoDialog) {
                AlertDialog(
                    onDismissRequest = { showInfoDialog = false },
                    confirmButton = {
                        TextButton(
                            onClick = { showInfoDialog = false },
                            modifier = Modifier.testTag("infoDialogDismiss")
                        ) {
                            infoDismissText().invoke()
                        }
                    },
                    title = { infoDialogTitle().invoke() },
                    text = { infoDialogText().invoke() }
                )
            }
            if (showAddDialog) {
                // On confirm, only a URL that normalizeUrl accepts is persisted, put at the top,
                // selected and saved; otherwise urlError is set and the dialog stays open.
                AlertDialog(
                    onDismissRequest = { showAddDialog = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                normalizeUrl(newUrl)?.let { url ->
                                    saveCustomInstance(context, url)
                                    customInstances.add(0, InstanceEntry(url = url, data = null, cidrData = null, isCustom = true))
                                    selectedInstance = url
                                    saveSelectedInstance(context, url)
                                    urlError = false
                                    // Popping "greeting" inclusively removes this screen from the
                                    // back stack, so back from search cannot return here;
                                    // launchSingleTop avoids a second search screen on top.
                                    navController.navigate("main_search") {
                                        popUpTo("greeting") { inclusive = true }
                                        launchSingleTop = true
                                    }
                                } ?: run { urlError = true }
                            },
                            modifier = Modifier.testTag("addCustomInstanceSave")
                        ) {
                            addSaveText().invoke()
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showAddDialog = false }) {
                            cancelText().invoke()
                        }
                    },
                    title = { addDialogTitle().invoke() },
                    text = {
                        Column {
                            // The error text sits above the field and appears only after a
                            // rejected save.
                            if (urlError) {
                                Text(
                                    text = stringResource(id = R.string.invalid_url),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                            // Typing clears an active error, so the message disappears as soon as
                            // the URL is edited.
                            OutlinedTextField(
                                value = newUrl,
                                onValueChange = {
                                    newUrl = it
                                    if (urlError) urlError = false
                                },
                                label = { customUrlLabel().invoke() },
                                placeholder = { customUrlPlaceholder().invoke() },
                                isError = urlError,
                                singleLine = true,
                                modifier = Modifier.testTag("customInstanceUrl")
                            )
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The bottom padding adds the navigation bar inset to 8dp, so the last entry can
            // scroll clear of the system bar.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 0.dp,
                    end = 0.dp,
                    top = 8.dp,
                    bottom = WindowInsets.navigationBars.asPaddingValues()
                        .calculateBottomPadding() + 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The add card is always the first item, so a custom server can be added even
                // while the list is loading or empty.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(6.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        ListItem(
                            headlineContent = { addInstanceHeadline().invoke() },
                            modifier = Modifier
                                .testTag("addCustomInstance")
                                .clickable(interactionSource, indication) { showAddDialog = true },
                            supportingContent = { addInstanceSupporting().invoke() },
                            trailingContent = { addInstanceTrailing().invoke() },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                        )
                    }
                }
                // The placeholder shows only while there is nothing at all to list, so saved custom
                // instances show even when the remote list can't be fetched.
                if (allInstances.isEmpty()) {
                    item { placeholderItem()()}
                } else {
                    items(allInstances.size) {
                        // The factory is called with the item scope (this) and the index, and
                        // receives the merged list, the shared selection state and the custom
                        // list.
                        GreetingInstanceItem(allInstances, selectedInstanceState, indication, context, navController, customInstances)(this, it)
                    }
                }
            }
        }
    }
}

/**
 * Downloads the instance list, parses it with Moshi and turns each HTTPS entry into an
 * InstanceEntry with its matching CIDR data, sorted by URL. Every failure gives an empty list.
 */
suspend fun fetchInstances(): List<InstanceEntry> {
    // The list's address is a setting (a JVM system property) whose default is searx.space.
    val instancesUrl = System.getProperty("searxist.instances_url", "https://searx.space/data/instances.json")
    // A new client is built on each call; the screen calls this twice on first composition.
    val client = OkHttpClient()
    val request = Request.Builder()
        .url(instancesUrl)
        .build()

    try {
        Log.d("Searxist", "Making network request to: $instancesUrl")
        val response = withContext(Dispatchers.IO) {
            // execute() blocks the thread, so it runs on the IO dispatcher.
            client.newCall(request).execute()
        }
        // Any non-2xx status closes the response and yields an empty list without reading the
        // body.
        if (!response.isSuccessful) {
            Log.e("Searxist", "Failed to fetch instances: ${response.message}")
            response.close()
            return emptyList()
        }

        Log.d("Searxist", "Response code: ${response.code}")
        // string() reads the whole body into memory and closes the response.
        val responseBody = response.body.string()
        // Only the first 2000 characters go to the log, to keep log lines bounded.
        Log.d("Searxist", "Fetched instances JSON: ${responseBody.take(2000)}")

        // KotlinJsonAdapterFactory builds reflective adapters that honour Kotlin constructor
        // defaults and nullability.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter = moshi.adapter(InstanceList::class.java)
        // fromJson returns null only for a JSON null document; that also yields an empty list.
        val instanceList = adapter.fromJson(responseBody) ?: run {
            Log.e("Searxist", "Failed to parse JSON.")
            return emptyList()
        }
        Log.d("Searxist", "Parsed instance list: ${instanceList.instances.keys}")
        // The prefix test keeps only keys beginning with "https", so plain-http servers are never
        // listed.
        val httpsInstances = instanceList.instances.filterKeys { it.startsWith("https") }
        // Entries are sorted alphabetically by URL after mapping.
        return httpsInstances.map { (url, instanceData) ->
            val network = instanceData.network ?: NetworkInfo()
            val ips = network.ips ?: emptyMap()

            // The first IP whose asn_cidr is a key in cidrs wins. With IPs a (cidr X, absent) and
            // b (cidr Y, present), the entry gets cidrs[Y]; with no match it keeps an empty
            // CidrsData.
            var cidrData = CidrsData()
            for ((_, ip) in ips) {
                if (instanceList.cidrs.containsKey(ip.asn_cidr)) {
                    // The elvis only applies when the map holds a null value for that key.
                    cidrData = instanceList.cidrs[ip.asn_cidr] ?: CidrsData()
                    break
                }
            }

            InstanceEntry(
                url = url,
                data = instanceData,
                cidrData = cidrData
            )
        }.sortedBy { it.url }
    } catch (e: Exception) {
        // Network and parse exceptions both end here, and the screen then shows only custom
        // entries or the placeholder.
        Log.e("Searxist", "Error fetching instances: ${e.message}")
        return emptyList()
    }
}

// The content of GreetingScreen's slots, each from its string.
fun infoIcon(): @Composable () -> Unit = {
    Icon(Icons.Rounded.Info, contentDescription = stringResource(R.string.info))
}

/**
 * Each call returns a fresh lambda, which GreetingScreen invokes at once inside its slot.
 */
fun infoDismissText(): @Composable () -> Unit = { Text(stringResource(R.string.ok)) }

fun infoDialogTitle(): @Composable () -> Unit = { Text(stringResource(R.string.instance_info_title)) }

fun infoDialogText(): @Composable () -> Unit = { Text(stringResource(R.string.instance_info)) }

fun addSaveText(): @Composable () -> Unit = { Text(stringResource(R.string.save)) }

fun cancelText(): @Composable () -> Unit = { Text(stringResource(R.string.cancel)) }

fun addDialogTitle(): @Composable () -> Unit = { Text(stringResource(R.string.add_custom_instance)) }

fun customUrlLabel(): @Composable () -> Unit = { Text(stringResource(R.string.instance_url)) }

fun customUrlPlaceholder(): @Composable () -> Unit = { Text(stringResource(R.string.instance_url_placeholder)) }

fun addInstanceHeadline(): @Composable () -> Unit = { Text(stringResource(R.string.add_custom_instance)) }

fun addInstanceSupporting(): @Composable () -> Unit = {
    Text(stringResource(R.string.add_custom_instance_description), fontSize = 12.sp)
}

/**
 * The description is null because the headline text next to it already names the action.
 */
fun addInstanceTrailing(): @Composable () -> Unit = { Icon(Icons.Rounded.Add, contentDescription = null) }

/**
 * Shown whenever the merged list is empty, including after a fetch that failed with no custom
 * entries saved.
 */
fun placeholderItem(): @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.loading_instances),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    )
}
