/*
 * Handles the choice to disconnect one ServiceInstance: a coroutine on serviceManager's scope
 * disconnects it by id and then logs a services-action event. The logging helper it picks depends
 * on whether the instance's parent requires login. The disconnect dialog state is cleared right
 * away, without waiting for that coroutine.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch

/**
 * A callback to be invoked on having chosen to disconnect a given account [instance]
 * through [serviceManager].
 * Logs this event. Resets [disconnectServiceDialogState].
 */
class ServiceDisconnectCallback(
    private val serviceManager: ServiceManager,
    private val instance: ServiceInstance,
    private val statisticsManager: StatisticsManager,
    private val disconnectServiceDialogState: MutableState<ServiceInstance?>,
) : (FusEnums.UIGenerator) -> Unit {
    override fun invoke(eventGenerator: FusEnums.UIGenerator) {
        // Calling launch here requires serviceManager to be a CoroutineScope, and invoke returns
        // without waiting for the disconnect.
        serviceManager.launch {
            serviceManager.disconnect(instance.id)
            // Logging runs only after disconnect returns, so a disconnect that throws is never
            // logged.
            if (instance.parent.requiresLogin) {
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.servicesActions,
                    ServicesDisconnectWithLoginLogger(eventGenerator, instance),
                )
            } else {
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.servicesActions,
                    ServicesDisconnectWithoutLoginLogger(eventGenerator, instance),
                )
            }
        }

        disconnectServiceDialogState.value = null
    }
}
