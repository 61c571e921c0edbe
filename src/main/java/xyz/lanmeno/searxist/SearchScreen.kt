/*
 * Two Compose screens for searching through a chosen instance: a home screen with a search bar and
 * live autocomplete, and a results screen that shows the instance's search page in a WebView.
 * Typed text goes through a debounced flow to updateSuggestions, and fetchSuggestionsSuspend reads
 * the instance's autocompleter. Submitting a query or tapping a suggestion navigates to
 * "searchResults/<encoded query>". Both screens read the "SearxistPreferences" SharedPreferences.
 * Tapping the query bar on the results screen writes autoFocus and autoFocusQuery into the home
 * entry's savedStateHandle and pops back, so home refocuses with that text.
 */
package xyz.lanmeno.searxist

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Returns an empty list for an empty query without touching the network. Otherwise it blocks on
 * the IO dispatcher and expects a JSON array whose element at index 1 is an array of strings, for
 * example ["cat",["cat food","cats"]] gives ["cat food","cats"].
 */
suspend fun fetchSuggestionsSuspend(instance: String, query: String): List<String> {
    if (query.isEmpty()) return listOf()
    return withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("$instance/autocompleter?q=${URLEncoder.encode(query, "UTF-8")}")
            .header("User-Agent", "searxist")
            .build()
        // The try covers both the HTTP call and parsing, so a network error, a non-JSON body, or a
        // missing or non-string element is logged and turns into an empty list instead of being
        // thrown to the caller.
        try {
            // use closes the response body even when parsing throws.
            client.newCall(request).execute().use { response ->
                JSONArray(response.body.string()).let {
                    val list = it.getJSONArray(1)
                    val suggestions = mutableListOf<String>()
                    for (i in 0 until list.length()) {
                        suggestions.add(list.getString(i))
                    }
                    suggestions
                }
            }
        } catch (e: Exception) {
            Log.e("SearchScreen", "Failed to fetch suggestions:", e)
            listOf()
        }
    }
}

/**
 * Home screen. It takes focus on entry and keeps searchText, expanded and suggestions in
 * remembered state. It reacts to the autoFocus hand-off from the results screen.
 */
@OptIn(ExperimentalMaterial3Api::class, FlowPreview::class)
@Composable
fun MainSearchScreen(
    navController: NavController,
    focusRequester: FocusRequester = remember { FocusRequester() }
) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("SearxistPreferences", Context.MODE_PRIVATE)

    var searchText by remember { mutableStateOf(TextFieldValue("")) }
    var expanded by remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateListOf<String>() }

    // Null when there is no current back stack entry. The two delegates below then fall back to
    // plain remembered state holding false and "".
    val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
    val autoFocus by savedStateHandle?.getStateFlow("autoFocus", false)?.collectAsState() ?: remember { mutableStateOf(false) }
    val autoFocusQuery by savedStateHandle?.getStateFlow("autoFocusQuery", "")?.collectAsState() ?: remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Read on every composition and not remembered, so a change made in settings shows up when
    // this screen recomposes.
    val isRandomMode = preferences.getBoolean("randomize_instance", false)


    val noInstanceSelectedString = stringResource(id = R.string.no_instance_selected)
    // Remembered so a random pick stays fixed across recompositions rather than changing on every
    // frame. An empty or missing all_instances set yields the "no instance selected" text, and
    // that text is what the suggestion flow then receives as the instance.
    val currentInstance = remember(isRandomMode, noInstanceSelectedString) {
        if (isRandomMode) {
            val allInstances = preferences.getStringSet("all_instances", emptySet()) ?: emptySet()
            if (allInstances.isNotEmpty()) allInstances.random() else noInstanceSelectedString
        } else {
            preferences.getString("selected_instance", noInstanceSelectedString) ?: noInstanceSelectedString
        }
    }

    // Requests focus once, on first composition, through the requester that is also attached to
    // the SearchBar below.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Reruns whenever either handle value changes. A blank query leaves the current text as it is.
    // Resetting both keys at the end consumes the request, so a later recomposition or return
    // without a new hand-off does not expand the bar again.
    LaunchedEffect(autoFocus, autoFocusQuery) {
        if (autoFocus) {
            if (autoFocusQuery.isNotBlank()) {
                // The selection at the end puts the cursor after the last character; for "cats"
                // that is TextRange(4).
                searchText = TextFieldValue(autoFocusQuery, selection = TextRange(autoFocusQuery.length))
            }
            expanded = true
            focusRequester.requestFocus()
            keyboardController?.show()
            savedStateHandle?.set("autoFocus", false)
            savedStateHandle?.set("autoFocusQuery", "")
        }
    }

    // Restarts the pipeline when the instance changes. debounce(100) passes on only text that
    // stayed unchanged for 100 ms, so typing "c", "ca", "cat" quickly emits just "cat".
    // distinctUntilChanged drops repeats of the same text. collectLatest cancels an update still
    // running when a newer query arrives.
    LaunchedEffect(currentInstance) {
        snapshotFlow { searchText.text }
            .debounce(100)
            .distinctUntilChanged()
            .collectLatest { query ->
                updateSuggestions(suggestions, currentInstance, query)
            }
    }

    TopAppBar(
        title = {},
        actions = {
            IconButton(onClick = { navController.navigate("settings") }, modifier = Modifier.testTag("settings")) { Icon(painter = painterResource(id = R.drawable.settings), contentDescription = "Settings") }
        }
    )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.wordmark),
                contentDescription = "searxist",
                modifier = Modifier.size(width = 200.dp, height = 48.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onBackground)
            )
            Text(
                // Use the resources for the text
                text = if (isRandomMode) stringResource(R.string.with_random_instances).lowercase()
                else stringResource(R.string.with_instance, currentInstance.removePrefix("https://")).lowercase(),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.padding(72.dp))
        }

        // The bar's padding animates from 16 dp to 0 dp when it expands and back when it
        // collapses.
        val topPadding by animateDpAsState(if (expanded) 0.dp else 16.dp, label = "")

        SearchBar(
            inputField = {
                SearchBarDefaults.InputField(
                    placeholder = { Text(stringResource(id = R.string.search_hint)) },
                    query = searchText.text,
                    onQueryChange = { newQuery ->
                        searchText = TextFieldValue(newQuery, selection = TextRange(newQuery.length))
                    },
                    onSearch = {
                        val trimmedQuery = searchText.text.trim()
                        if (trimmedQuery.isNotEmpty()) {
                            // Only a query that is non-empty after trimming navigates. Uri.encode
                            // keeps the query a single route segment, so "a/b c" becomes
                            // "a%2Fb%20c".
                            expanded = true
                            navController.navigate("searchResults/${Uri.encode(trimmedQuery)}")
                        }
                    },
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    modifier = Modifier.testTag("searchBarInput")
                )
            },
            expanded = expanded,
            onExpandedChange = { expanded = it },
            modifier = Modifier
                .padding(topPadding)
                .testTag("searchBar")
                .focusRequester(focusRequester),
            shape = SearchBarDefaults.inputFieldShape,
            tonalElevation = SearchBarDefaults.TonalElevation,
            shadowElevation = 2.dp,
            windowInsets = SearchBarDefaults.windowInsets
        ) {
            // One clickable row per suggestion. The interaction source is keyed by the suggestion
            // text, so a row keeps its ripple state while the list is rebuilt with the same entry.
            suggestions.forEach { suggestion ->
                val interactionSource = remember(suggestion) { MutableInteractionSource() }
                val indication = LocalIndication.current

                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("suggestionItem$suggestion")
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(interactionSource = interactionSource, indication = indication) {
                            // Fills the field with the chosen text before navigating. Unlike
                            // onSearch, the suggestion is sent untrimmed and without an emptiness
                            // check.
                            searchText = TextFieldValue(suggestion, selection = TextRange(suggestion.length))
                            navController.navigate("searchResults/${Uri.encode(suggestion)}")
                        }
                        .padding(horizontal = 16.dp, vertical = 16.dp)
                ) {
                    Text(suggestion, fontSize = 18.sp)
                }
            }
        }
    }
}

/**
 * True only when scheme and host match ignoring case, the ports are equal and the target path
 * begins with the instance path. An instance string without a host, such as one with no scheme,
 * always gives false. Ports are compared as parsed, so an explicit 443 on one side and none (-1)
 * on the other do not match. An empty instance path matches every target path.
 */
fun isSameInstance(target: Uri, instance: String): Boolean {
    val base = Uri.parse(instance)
    val baseHost = base.host ?: return false
    return target.scheme.equals(base.scheme, ignoreCase = true) &&
        target.host.equals(baseHost, ignoreCase = true) &&
        target.port == base.port &&
        (target.path ?: "").startsWith(base.path ?: "")
}

/**
 * Results screen. It builds a search URL for one instance and shows it in a WebView with loading
 * and refresh controls. Tapping the query bar returns to the home screen for editing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchResultsScreen(navController: NavController, query: String) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("SearxistPreferences", Context.MODE_PRIVATE)

    val isRandomMode = preferences.getBoolean("randomize_instance", false)

    // Keyed on query, so random mode draws a new instance for each new query but keeps it across
    // recompositions. An empty set or a missing preference falls back to a fixed default instance.
    val currentInstance = remember(query) {
        if (isRandomMode) {
            val allInstances = preferences.getStringSet("all_instances", emptySet()) ?: emptySet()
            allInstances.randomOrNull() ?: "https://searx.space"
        } else {
            preferences.getString("selected_instance", "https://searx.space") ?: "https://searx.space"
        }
    }
    // Dropping one trailing slash keeps the joined "/search" path from gaining a double slash.
    val formattedInstance = currentInstance.removeSuffix("/")

    val openInCustomTabs = preferences.getBoolean("open_in_custom_tabs", true)
    val isPinchToZoomEnabled = preferences.getBoolean("enable_zoom_controls", true)
    val isDarkTheme = isSystemInDarkTheme()

    // The query is form-encoded, so "a b" becomes "a+b". Three fixed parameters follow. Random
    // mode also appends the stored category string verbatim when non-empty, and
    // "time_range=<value>" unless the value is "any". The parameters keep the order in which they
    // are added.
    val url = remember(formattedInstance, query, isRandomMode) {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val params = mutableListOf<String>()
        params.add("theme=simple")
        params.add("simple_style=${if (isDarkTheme) "dark" else "light"}")
        params.add("infinite_scroll=1")
        if (isRandomMode) {
            preferences.getString("random_instance_category_params", null)
                ?.takeIf { it.isNotEmpty() }
                ?.let { params.add(it) }
            preferences.getString("time_range", "any")
                ?.takeIf { it != "any" }
                ?.let { params.add("time_range=$it") }

        }
        "$formattedInstance/search?q=$encodedQuery&${params.joinToString("&")}"
    }
    // Null when the context is not an Activity; it is passed on to the WebView client as is.
    val activity = context as? Activity
    val interactionSource = remember { MutableInteractionSource() }
    // Handed to SearchResultsWebViewClient as mutable state. While it is true the app bar shows a
    // spinner instead of the refresh button.
    val loading = remember { mutableStateOf(false) }
    // Set inside the AndroidView factory. Until then the refresh action's safe call does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Computed on each composition, but only the value at WebView creation reaches the client.
    val cssColors = themeColorMap(MaterialTheme.colorScheme)

    Column(modifier = Modifier.fillMaxSize()) {
        // In random mode the title also names the chosen instance, since it differs per query.
        // Refresh runs JavaScript that clicks the page's send_search element rather than reloading
        // the original URL.
        TopAppBar(
            title = {
                if (isRandomMode) {
                    Column(
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.wordmark),
                            contentDescription = "searxist",
                            modifier = Modifier.width(60.dp).padding(top = 6.dp),
                            colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onBackground)
                        )
                        Text(
                            text = stringResource(R.string.with_instance, formattedInstance.removePrefix("https://")).lowercase(),
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.wordmark),
                        contentDescription = "searxist",
                        modifier = Modifier.size(80.dp).padding(bottom = 4.dp),
                        colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.onBackground)
                    )
                }
            },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }, modifier = Modifier.testTag("backFromResults")) { Icon(painter = painterResource(id = R.drawable.back), contentDescription = "Back") }
            },
            actions = {
                if (loading.value) CircularProgressIndicator(modifier = Modifier.size(32.dp).padding(top = 8.dp, end = 16.dp), strokeCap = StrokeCap.Round)
                else IconButton(onClick = { webView?.evaluateJavascript("document.getElementById('send_search').click();", null) }) { Icon(painter = painterResource(id = R.drawable.refresh), contentDescription = "Refresh") }
            }
        )
        // The two keys are written into the previous entry's handle before popping, so the home
        // screen's collected flows already hold them when it resumes. Without a previous entry the
        // writes are skipped but the pop still happens.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("searchBarInResults")
                .height(56.dp)
                .clickable(interactionSource = interactionSource, indication = LocalIndication.current) {
                    navController.previousBackStackEntry?.savedStateHandle?.set("autoFocus", true)
                    navController.previousBackStackEntry?.savedStateHandle?.set("autoFocusQuery", query)
                    navController.popBackStack()
                },
            contentAlignment = Alignment.Center
        ) {
            // The query text itself
            Text(
                text = query,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
        // The factory runs once, so the WebView keeps the URL, preferences and client given at
        // first creation. loadUrl comes last, after the client and settings are in place.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    webView = this
                    // Exposes a WebAppInterface to page scripts under the global name "Android";
                    // it depends on JavaScript being enabled a few lines below.
                    addJavascriptInterface(WebAppInterface(ctx), "Android")
                    // The transparent background, set as both colour and resource, keeps a white
                    // page area from showing behind the themed content.
                    setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.transparent))
                    setBackgroundResource(android.R.color.transparent)
                    webViewClient = SearchResultsWebViewClient(formattedInstance, ctx, openInCustomTabs, activity, loading, cssColors, this)
                    settings.javaScriptEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.builtInZoomControls = isPinchToZoomEnabled
                    settings.displayZoomControls = false
                    // 95 sets the starting zoom to 95 percent. Overview mode and wide viewport
                    // govern how the page is fitted.
                    setInitialScale(95)
                    // The WebView starts fully transparent. Nothing in this screen raises alpha;
                    // the view itself is handed to SearchResultsWebViewClient above.
                    alpha = 0f
                    loadUrl(url)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .weight(1f)
                .testTag("webview")
        )
    }
}
