/*
 * Renders one row of the instance list as a Compose function object that a column calls with its
 * scope. The headline is the URL, styled by whether it is selected. Below it sit tags built from
 * the instance's metadata and network data, or a fallback note when there are none. Clicking the
 * row runs an InstanceSelectAction bound to this URL. Custom instances also get a delete button
 * that removes them from storage, from the shared list, and from the selection if they held it.
 */
package xyz.lanmeno.searxist

import android.content.Context
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.navigation.NavController

/**
 * Every value comes in through the constructor, so the caller builds one object per row;
 * customInstances and selectedInstance are shared state that this row changes on delete.
 */
class InstanceListItemContent(private val instanceUrl: String,
                              private val itemInteractionSource: MutableInteractionSource,
                              private val indication: Indication,
                              private val context: Context,
                              private val navController: NavController,
                              private val selectedInstance: MutableState<String?>,
                              private val isSelected: Boolean,
                              private val instanceData: InstanceData?,
                              private val instanceCidr: CidrsData?,
                              private val instanceEntry: InstanceEntry,
                              private val customInstances: SnapshotStateList<InstanceEntry>): @Composable (ColumnScope) -> Unit {
    @Composable
    public override operator fun invoke(columnScope: ColumnScope) {
        // Transparent container color
        val transparentColors = ListItemDefaults.colors(
            containerColor = Color.Transparent
        )

        // The action is kept across recompositions and rebuilt only when the URL, context or nav
        // controller change.
        val onSelect = remember(instanceUrl, context, navController) {
            InstanceSelectAction(instanceUrl, context, navController, selectedInstance)
        }
        // The test tag joins a fixed prefix with the URL, so each row can be found in tests by its
        // instance.
        ListItem(
            modifier = Modifier
                .testTag("instanceSelection${instanceUrl}")
                .clickable(
                    interactionSource = itemInteractionSource,
                    indication = indication,
                    onClick = onSelect
                ),
            headlineContent = { InstanceUrlHeadline(instanceUrl, isSelected) },
            supportingContent = {
                val tags = mutableListOf<Pair<String, Color>>()
                val versionText = instanceData?.version?.let { "v$it" } ?: ""
                val uptimePercent = instanceData?.uptime?.uptimeDay
                val uptimeText =
                    uptimePercent?.let { "${"%.2f".format(it)}% ${stringResource(R.string.uptime).lowercase()}" }
                        ?: ""
                val grade = instanceData?.http?.grade ?: instanceData?.tls?.grade ?: ""
                val country = instanceCidr?.network_country ?: ""

                if (versionText.isNotEmpty()) tags.add(
                    versionText to MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (uptimeText.isNotEmpty()) tags.add(uptimeText to getUptimeColor(uptimePercent))
                if (grade.isNotEmpty()) tags.add(grade to getGradeColor(grade))
                if (country.isNotEmpty()) tags.add(country to MaterialTheme.colorScheme.onSurfaceVariant)

                if (tags.isNotEmpty()) {
                    // Tags come in a fixed order: version, uptime, grade, country, and each is
                    // left out when its source is null or empty. For example, an uptimeDay of
                    // 99.456 becomes "99.46%" followed by the lowercased uptime label, coloured by
                    // getUptimeColor. The grade comes from the HTTP data and falls back to the TLS
                    // grade only when the HTTP grade is null. FlowRow wraps the tags onto new
                    // lines when they don't fit.
                    FlowRow {
                        InstanceTags(tags)
                    }
                } else if (instanceEntry.isCustom) {
                    // This branch is checked only after the tag check, so a custom instance that
                    // has metadata shows its tags instead of this label.
                    Text(
                        text = stringResource(R.string.custom_instance),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontStyle = FontStyle.Italic
                    )
                } else {
                    Text(
                        text = stringResource(R.string.no_metadata_available),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontStyle = FontStyle.Italic
                    )
                }
            },
            trailingContent = {
                if (instanceEntry.isCustom) {
                    // The handler is remembered per context and URL, so the button gets the same
                    // lambda across recompositions.
                    val onRemove = remember(context, instanceUrl) {
                        {
                            // Removal runs in three steps: drop the persisted entry, drop the
                            // entry from the shared list so the row disappears, then clear the
                            // selection if this instance held it.
                            removeCustomInstancePersist(context, instanceUrl)
                            customInstances.removeAll { it.url == instanceUrl }
                            // If it was the selected one, reset selection
                            if (selectedInstance.value == instanceUrl) {
                                selectedInstance.value = null
                                // Clearing the stored key as well as the state keeps the saved
                                // selection from pointing at an instance that was just removed.
                                getSharedPreferences(context)
                                    .edit {
                                        remove("selected_instance")
                                    }
                            }
                        }
                    }
                    // Only custom instances get this button; built-in rows have no trailing
                    // content.
                    IconButton(onClick = onRemove) {
                        Icon(
                            Icons.Rounded.Delete,
                            contentDescription = stringResource(R.string.remove),
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            },
            colors = transparentColors
        )
    }
}

/**
 * The instance's URL as the row's headline; the selected instance stands out in bold primary.
 */
@Composable
fun InstanceUrlHeadline(url: String, isSelected: Boolean) {
    Text(
        text = url,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Each tag's text in its own colour, small, spaced for the FlowRow that holds them.
 */
@Composable
fun InstanceTags(tags: List<Pair<String, Color>>) {
    tags.forEach { (text, color) ->
        Text(text = text, color = color, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
    }
}
