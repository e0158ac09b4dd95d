/*
 * Click handler for registering that records a REGISTER statistics event from a mouse action and
 * does nothing else.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

@Suppress("ktlint:standard:function-naming")
internal class RegisterAction(
    private val statisticsManager: StatisticsManager,
) : Function0<Unit> {
    override fun invoke() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.REGISTER,
            FusEnums.UIGenerator.MOUSE,
        )
    }
}
