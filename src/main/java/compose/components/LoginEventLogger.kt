package compose.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

/**
 * A callback to be invoked on choosing to log in.
 * This event is logged.
 */
class LoginEventLogger(private val statisticsManager: StatisticsManager) : (FusEnums.UIGenerator) -> Unit {
    /**
     * Records the login choice only; this callback starts no login itself.
     */
    override fun invoke(eventGenerator: FusEnums.UIGenerator) {
        // LoginActionLogger fills the event's fields when the logger calls it.
        statisticsManager.logger.logVararg(
            Fus.Counters.UI.servicesActions, LoginActionLogger(eventGenerator)
        )
    }
}
