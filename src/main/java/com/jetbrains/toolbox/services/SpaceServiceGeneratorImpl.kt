/*
 * Turns the accounts held by a SpaceAccountProvider into a sorted, continuously updated list of
 * service instances, and passes connect and disconnect requests to that provider. Connecting first
 * runs the entered instance URL through SpaceInstanceVerifier, then logs in with the verified
 * result.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.coroutines.CoroutineContext

class SpaceServiceGeneratorImpl(
    private val manager: SpaceAccountProvider,
    private val spaceInstanceVerifier: SpaceInstanceVerifier,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : ServiceGeneratorImpl<SpaceServiceInstance>("space", true), SpaceServiceGenerator {
    /**
     * Eager sharing starts collecting as soon as the generator exists, so readers see an empty
     * list until accounts first emits. After that, every emission rebuilds one instance per
     * account, ordered by instanceUrl.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> =
        manager.accounts.map { accounts ->
            accounts
                .map { acc -> SpaceServiceInstance(acc, this) }
                .sortedBy { it.instanceUrl }
        }.stateIn(this, SharingStarted.Eagerly, emptyList())

    override val fusId: String = "Space"

    override suspend fun connect(config: ServiceConfig) {
        // Any other config type is ignored without error.
        if (config is SpaceServiceConfig) {
            // verify the entered instance url before starting the login
            val instanceUrl = spaceInstanceVerifier.verify(config.instanceUrl)

            manager.initiateLogin(instanceUrl)
        }
    }

    override suspend fun disconnect(instanceId: String) {
        manager.logout(instanceId)
    }

    override val requiresLogin: Boolean
        get() = true
}
