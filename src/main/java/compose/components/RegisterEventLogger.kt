package compose.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

/**
 * A callback to be invoked on choosing to register a new account.
 * This event is logged.
 */
class RegisterEventLogger(private val statisticsManager: StatisticsManager) : (FusEnums.UIGenerator) -> Unit {
    /**
     * Records the register choice only; no registration is started here.
     */
    override fun invoke(eventGenerator: FusEnums.UIGenerator) {
        // RegisterActionLogger fills the event's fields when the logger calls it.
        statisticsManager.logger.logVararg(
            Fus.Counters.UI.servicesActions, RegisterActionLogger(eventGenerator)
        )
    }
}
