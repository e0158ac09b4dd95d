/*
 * Lists the leftover IDE directories from the disk usage service, one row per application, and
 * puts every deletion behind a confirmation dialog. A row's Delete only records its application in
 * a state. The dialog drawn after the view reads that state and either hands the matching
 * directories to ConfirmLeftoverDeletion or clears the state through CancelLeftoverDeletion.
 * Delete all works the same way, with a boolean state and the whole list.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.humanFileSize
import compose.components.Dialog
import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import compose.components.layout.VerticalZebra
import components.layout.View
import jewel.Button
import jewel.Label
import jewel.unit

/**
 * The config and system directories left behind by uninstalled IDEs, per IDE version, each with
 * its size and a Delete action, and Delete all; every deletion is confirmed first.
 */
@Composable
fun LeftoverIDEDirectories() {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val diskUsageManager = LocalDiskUsage.current
    // Collected as state, so the list recomposes whenever the service publishes new disk usage,
    // such as after a deletion.
    val diskUsage by diskUsageManager.diskUsage.collectAsState()
    val leftovers = diskUsage.leftoverIDEDirectoryInfo
    // Holds the application awaiting confirmation; null means no dialog is shown.
    val confirmDeleteState = remember { mutableStateOf<Application?>(null) }
    val confirmDeleteAllState = remember { mutableStateOf(false) }

    // With nothing left, actions is null, so no Delete all button is shown.
    View(actions = if (leftovers.isEmpty()) null else {
        { Button(i18n.tr("Delete all…"), AskToConfirmDeleteAll(confirmDeleteAllState), danger = true) }
    }) {
        if (leftovers.isEmpty()) {
            Label(i18n.tr("No leftover IDE directories"))
        }
        // Still composed when the list is empty, just with no rows.
        VerticalZebra(step = 2.unit) {
            // Grouping puts every directory of one application into a single row, and the
            // comparator fixes the order of the rows.
            leftovers.groupBy { it.application }.toSortedMap(Application.COMPARATOR).forEach { (application, infos) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Label(application.getFullName())
                        infos.forEach { SecondaryText(it.directory.absolutePath) }
                    }
                    // A directory whose directoryInfo is null counts as 0 bytes, so sizes of 100
                    // and null add up to 100.
                    SecondaryText(humanFileSize(infos.sumOf { it.directoryInfo?.size ?: 0L }, 1))
                    Spacer(Modifier.width(1.unit))
                    LinkButton(i18n.tr("Delete…")) { confirmDeleteState.value = application }
                }
            }
        }
    }

    // The directories to delete are filtered from the current list when the dialog is drawn, not
    // captured when the row was clicked.
    confirmDeleteState.value?.let { application ->
        val infos = leftovers.filter { it.application == application }
        Dialog(
            i18n.tr("Delete the settings, caches and logs that {{toolName}} left behind?", "toolName" to application.getFullName()),
            i18n.tr("Delete"),
            onPrimaryAction = ConfirmLeftoverDeletion(statisticsManager, infos, diskUsageManager, application, confirmDeleteState),
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = CancelLeftoverDeletion(application, confirmDeleteState),
        )
    }
    if (confirmDeleteAllState.value) {
        // Gets the full list as it stands when the dialog is composed.
        Dialog(
            i18n.tr("Delete all leftover IDE directories?"),
            i18n.tr("Delete all"),
            onPrimaryAction = ConfirmDeleteAllLeftover(statisticsManager, leftovers, diskUsageManager, confirmDeleteAllState),
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = CancelDeleteAllLeftover(confirmDeleteAllState),
        )
    }
}
