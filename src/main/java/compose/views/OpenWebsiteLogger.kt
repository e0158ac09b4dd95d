/*
 * Returns a callback that, when invoked, logs the services-open-website counter through the
 * statistics manager's logger, with event fields filled by serviceLinkLogger from the given
 * service and link.
 */
package compose.views

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

fun openWebsiteLogger(
    statisticsManager: StatisticsManager,
    serviceGenerator: ServiceGenerator<ServiceInstance>,
    additionalLink: ProductOverviewAdditionalLink,
): () -> Unit = {
    statisticsManager.logger.logVararg(
        Fus.Counters.UI.servicesOpenWebsite,
        serviceLinkLogger(serviceGenerator, additionalLink),
    )
}
