/*
 * Fills the fields of a UI service action event for signing out of a service from the services
 * tab. It sets the action, the UI element that generated the event, the source tab and the service
 * id.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Fills in the logged fields for signing out of a service [instance] from the services tab.
 */
class ServicesDisconnectWithLoginLogger(
    private val eventGenerator: FusEnums.UIGenerator,
    private val instance: ServiceInstance,
) : (FusFieldDescriptions.UIServiceAction) -> Unit {
    override fun invoke(serviceAction: FusFieldDescriptions.UIServiceAction) {
        serviceAction.action = FusEnums.UIAction.LOGOUT
        serviceAction.generator = eventGenerator
        serviceAction.source = FusEnums.UISource.SERVICE_TAB
        // The id comes from the instance's parent, so every instance of one service logs the same
        // id.
        serviceAction.service = instance.parent.fusId
    }
}
