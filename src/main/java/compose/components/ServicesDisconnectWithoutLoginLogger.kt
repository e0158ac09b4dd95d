/*
 * Fills the fields of a UI service action event for removing a service from the services tab. It
 * sets the action, the generating UI element, the source tab and the service id.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Fills in the logged fields for removing a service [instance] from the services tab.
 */
class ServicesDisconnectWithoutLoginLogger(
    private val eventGenerator: FusEnums.UIGenerator,
    private val instance: ServiceInstance,
) : (FusFieldDescriptions.UIServiceAction) -> Unit {
    override fun invoke(serviceAction: FusFieldDescriptions.UIServiceAction) {
        // REMOVE here, where the sign-out logger sets LOGOUT; the other three fields are filled
        // the same way.
        serviceAction.action = FusEnums.UIAction.REMOVE
        serviceAction.generator = eventGenerator
        serviceAction.source = FusEnums.UISource.SERVICE_TAB
        serviceAction.service = instance.parent.fusId
    }
}
