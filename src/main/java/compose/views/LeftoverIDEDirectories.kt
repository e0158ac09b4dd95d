package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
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
import compose.components.Dialog
import jewel.Button
import jewel.unit

/** Config and system directories left behind by removed IDEs, deleted per IDE or all at once after a confirmation. */
@Composable
fun LeftoverIDEDirectories() {
    val i18n = LocalI18n.current
    val diskUsageManager = LocalDiskUsage.current
    val statisticsManager = LocalStatisticsManager.current
    val diskUsage by diskUsageManager.diskUsage.collectAsState()
    val infos = diskUsage.leftoverIDEDirectoryInfo
    val byApplication = infos.groupBy { it.application }.toSortedMap(Application.COMPARATOR)
    val confirmDeleteAll = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf<Application?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(2.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
        if (infos.isEmpty()) Text(i18n.tr("No leftover IDE directories"))
        byApplication.forEach { (application, dirs) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(application.getFullName())
                    dirs.forEach { Text(it.directory.absolutePath) }
                }
                Button(i18n.tr("Delete"), { confirmDelete.value = application }, secondary = true)
            }
        }
        if (infos.isNotEmpty()) Button(i18n.tr("Delete All"), AskToConfirmDeleteAll(confirmDeleteAll), dangerous = true)
    }

    if (confirmDeleteAll.value) {
        Dialog(
            i18n.tr("Delete all leftover IDE directories?"), i18n.tr("Delete"),
            onPrimaryAction = ConfirmDeleteAllLeftover(statisticsManager, infos, diskUsageManager, confirmDeleteAll),
            dismissButton = i18n.tr("Cancel"), onDismissAction = CancelDeleteAllLeftover(confirmDeleteAll)
        )
    }
    confirmDelete.value?.let { application ->
        Dialog(
            i18n.tr("Delete leftover directories of {{name}}?", "name" to application.getFullName()), i18n.tr("Delete"),
            onPrimaryAction = ConfirmLeftoverDeletion(statisticsManager, byApplication[application].orEmpty(), diskUsageManager, application, confirmDelete),
            dismissButton = i18n.tr("Cancel"), onDismissAction = CancelLeftoverDeletion(application, confirmDelete)
        )
    }
}
