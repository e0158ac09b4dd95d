/*
 * Returns a callback that marks a UI service action event as a Space registration from the service
 * overview, using the given generator.
 */
package compose.views

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

fun registerLogger(
    eventGenerator: FusEnums.UIGenerator
): (FusFieldDescriptions.UIServiceAction) -> Unit = { event ->
    event.action = FusEnums.UIAction.REGISTER
    event.generator = eventGenerator
    event.source = FusEnums.UISource.SERVICE_OVERVIEW
    event.service = "Space"
}
