/*
 * Handles confirmation of deleting one application's leftover IDE directories. It records a usage
 * event tagged with the application's type and version, logs the paths of the given infos,
 * launches their removal in the disk usage manager's coroutine, then clears the pending
 * application state.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ConfirmLeftoverDeletion(
    private val statisticsManager: StatisticsManager,
    private val infos: List<LeftoverIDEDirectoryInfo>,
    private val diskUsageManager: ApplicationDiskUsage,
    private val application: Application,
    private val confirmDeleteState: MutableState<Application?>
) : (FusEnums.UIGenerator) -> Unit {

    override fun invoke(it: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.DELETE
            // MOUSE is recorded whatever generator value invoke receives.
            generator = FusEnums.UIGenerator.MOUSE
            // Tool and version identify the single application, where ConfirmDeleteAllLeftover
            // sets all = true instead.
            tool = application.applicationType
            version = application.version
        }
        Logger.info("Deleting leftover IDE directories ${infos.joinToString(", ") { it.directory.absolutePath }}")
        // The disk usage manager doubles as the coroutine scope for the removal
        diskUsageManager.launch {
            diskUsageManager.removeLeftoverIDEDirs(infos)
        }

        // launch does not wait for the removal, so null is set while deletion may still be
        // running.
        confirmDeleteState.value = null
    }
}
