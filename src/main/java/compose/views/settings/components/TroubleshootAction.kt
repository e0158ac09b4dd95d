/*
 * Click handler that records a TROUBLESHOOT statistics event and then hands control to the
 * supplied callback.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

@Suppress("ktlint:standard:function-naming")
internal class TroubleshootAction(
    private val statisticsManager: StatisticsManager,
    private val onTroubleshootRequest: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.TROUBLESHOOT,
            FusEnums.UIGenerator.MOUSE,
        )
        // The event is logged first, so it is recorded even if the callback throws.
        onTroubleshootRequest()
    }
}
