/*
 * Handles confirmation of deleting all leftover IDE directories. It records a usage-statistics
 * event, logs every directory path, starts removal of the whole list in the disk usage manager's
 * coroutine, then clears the delete-all flag.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ConfirmDeleteAllLeftover(
    private val statisticsManager: StatisticsManager,
    private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
    private val diskUsageManager: ApplicationDiskUsage,
    private val confirmDeleteAllState: MutableState<Boolean>
) : (FusEnums.UIGenerator) -> Unit {

    override fun invoke(it: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.DELETE
            // MOUSE is recorded whatever generator value invoke receives.
            generator = FusEnums.UIGenerator.MOUSE
            // all = true marks the bulk case, where ConfirmLeftoverDeletion sends tool and version
            // instead.
            all = true
        }
        Logger.info("Deleting leftover IDE directories ${leftoverIDEDirectoryInfos.joinToString(", ") { it.directory.absolutePath }}")
        // The disk usage manager doubles as the coroutine scope for the removal
        diskUsageManager.launch {
            diskUsageManager.removeLeftoverIDEDirs(leftoverIDEDirectoryInfos)
        }

        // launch does not wait for the removal, so the flag may be cleared while directories are
        // still being deleted.
        confirmDeleteAllState.value = false
    }
}
