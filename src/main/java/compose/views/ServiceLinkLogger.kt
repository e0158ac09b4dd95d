/*
 * Returns a callback that fills a UI service action event as a mouse-triggered open, taking the
 * service from the generator's fusId and the link type from the additional link.
 */
package compose.views

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Unlike the login and register loggers, this callback leaves event.source unset.
 */
fun serviceLinkLogger(
    serviceGenerator: ServiceGenerator<ServiceInstance>,
    additionalLink: ProductOverviewAdditionalLink,
): (FusFieldDescriptions.UIServiceAction) -> Unit = { event ->
    event.action = FusEnums.UIAction.OPEN
    event.generator = FusEnums.UIGenerator.MOUSE
    event.service = serviceGenerator.fusId
    event.linkType = additionalLink.type
}
