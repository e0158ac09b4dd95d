package compose.views

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Records a login from the service overview, always for the Space service.
 */
fun loginLogger(
    eventGenerator: FusEnums.UIGenerator
): (FusFieldDescriptions.UIServiceAction) -> Unit = { event ->
    event.setAction(FusEnums.UIAction.LOGIN)
    event.setGenerator(eventGenerator)
    event.setSource(FusEnums.UISource.SERVICE_OVERVIEW)
    event.setService("Space")
}
