/*
 * Fills a services-action statistics record describing a login from the service tab;
 * LoginEventLogger hands an instance to logVararg, which calls it to populate the logged fields.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Fills in the logged fields for this login action ([eventGenerator]).
 */
class LoginActionLogger(
    private val eventGenerator: FusEnums.UIGenerator
) : (FusFieldDescriptions.UIServiceAction) -> Unit {
    override fun invoke(serviceAction: FusFieldDescriptions.UIServiceAction) {
        serviceAction.action = FusEnums.UIAction.LOGIN
        serviceAction.generator = eventGenerator
        serviceAction.source = FusEnums.UISource.SERVICE_TAB
        serviceAction.service = "Space"
    }
}
