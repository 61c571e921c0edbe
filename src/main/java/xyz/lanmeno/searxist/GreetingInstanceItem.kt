/*
 * Draws one entry of the instance list as a card. It looks up the entry by index and passes its
 * fields, the shared selection state and the navigation objects to InstanceListItemContent. The
 * class implements a composable function type over LazyItemScope and Int, so an instance can be
 * used directly as item content for a lazy list. Every row reads selectedInstance, so a change to
 * it recomposes the rows' highlight.
 */
package xyz.lanmeno.searxist

import android.content.Context
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

class GreetingInstanceItem(
    private val items: List<InstanceEntry>,
    private val selectedInstance: MutableState<String?>,
    private val indication: Indication,
    private val context: Context,
    private val navController: NavController,
    private val customInstances: SnapshotStateList<InstanceEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws IndexOutOfBoundsException.
        val item = items[index]
        val cidrData = item.cidrData
        val url = item.url
        val data = item.data
        // Selection is matched by url, so two entries sharing a url both show as selected.
        val isSelected = url == selectedInstance.value
        // remember keeps one interaction source per row across recompositions, so interaction
        // state is not reset each time the row redraws.
        val interactionSource = remember { MutableInteractionSource() }
        // A selected row gets the highest surface container tone and any other row the low tone.
        val bg = if (isSelected) {
            MaterialTheme.colorScheme.surfaceContainerHighest
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            colors = CardDefaults.cardColors(containerColor = bg),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            // InstanceListItemContent returns a function that is called at once with the card's
            // content scope, so its output is laid out inside the card.
            InstanceListItemContent(
                url,
                interactionSource,
                indication,
                context,
                navController,
                selectedInstance,
                isSelected,
                data,
                cidrData,
                item,
                customInstances,
            )(this)
        }
    }
}
