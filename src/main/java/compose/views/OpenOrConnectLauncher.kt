/*
 * Wraps openOrConnect in a no-argument callback that launches a new coroutine in the given scope
 * on every call, so the suspending open or connect does not block the caller.
 */
package compose.views

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun openOrConnectLauncher(
    localScope: CoroutineScope,
    hasInstances: Boolean,
    osIntegrationManager: OSIntegrationManager,
    instances: List<ServiceInstance>,
    serviceManager: ServiceManager,
    serviceId: String
): () -> Unit = {
    localScope.launch {
        // hasInstances and the other arguments are captured when the launcher is built, so a
        // changed value needs a new launcher.
        openOrConnect(
            hasInstances,
            osIntegrationManager,
            instances,
            serviceManager,
            serviceId
        )
    }
}
