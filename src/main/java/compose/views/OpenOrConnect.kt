/*
 * Opens the first service instance's URL when instances exist; otherwise connects the service by
 * ID through the service manager with a new Datalore config.
 */
package compose.views

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager

suspend fun openOrConnect(
    hasInstances: Boolean,
    osIntegrationManager: OSIntegrationManager,
    instances: List<ServiceInstance>,
    serviceManager: ServiceManager,
    serviceId: String
) {
    if (hasInstances) {
        // first() throws on an empty list, so hasInstances must be true only when instances has an
        // element.
        osIntegrationManager.openUrl(instances.first().instanceUrl)
    } else {
        serviceManager.connect(serviceId, DataloreServiceConfig(osIntegrationManager))
    }
}
