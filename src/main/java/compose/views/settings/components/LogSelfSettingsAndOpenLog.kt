/*
 * Implements a no-argument callback that records a mouse-triggered log action on the self-settings
 * counter, then opens the log file in the background.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LogSelfSettingsAndOpenLog(
    private val statisticsManager: StatisticsManager,
    private val scope: CoroutineScope,
    private val osIntegration: OSIntegrationManager
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.LOG
            generator = FusEnums.UIGenerator.MOUSE
        }

        // Launched on the IO dispatcher so invoke returns without waiting; the usage event is
        // already logged even if opening fails.
        scope.launch(Dispatchers.IO) { osIntegration.openLogFile() }
    }
}
