/*
 * Returns a callback that marks a UI service action event as a Space login from the service
 * overview, using the given generator.
 */
package compose.views

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

fun loginLogger(
    eventGenerator: FusEnums.UIGenerator
): (FusFieldDescriptions.UIServiceAction) -> Unit = { event ->
    event.action = FusEnums.UIAction.LOGIN
    event.generator = eventGenerator
    event.source = FusEnums.UISource.SERVICE_OVERVIEW
    event.service = "Space"
}
