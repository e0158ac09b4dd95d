/*
 * Keeps a set of service generators in step with the remote feed and exposes their combined
 * instances. At construction it launches two coroutines in its own scope: one hands each feed's
 * services to every generator, the other reports the manager to statistics through the scheduler.
 * Connect is routed by generator id, and disconnect goes to the parent generator of the live
 * instance.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlin.coroutines.CoroutineContext

class ServiceManagerImpl(
    serviceGenerators: List<ServiceGenerator<out ServiceInstance>>,
    private val remoteApplications: RemoteApplicationsAccess,
    private val statisticsManager: StatisticsManager,
    private val scheduler: BackgroundTaskScheduler,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ServiceManager {

    /**
     * The cast is unchecked, so the list's elements are not checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override val serviceGenerators: List<ServiceGenerator<ServiceInstance>> =
        serviceGenerators as List<ServiceGenerator<ServiceInstance>>

    init {
        launch {
            // collectLatest passes on each new feed as it arrives.
            remoteApplications.remoteFeed.collectLatest { feed ->
                update(feed.services)
            }
        }

        launch {
            // The report is handed to the scheduler with 1_000 as its argument.
            scheduler.runAndSchedule(1_000) {
                statisticsManager.reportServiceState(this@ServiceManagerImpl)
            }
        }

    }

    override suspend fun connect(id: String, config: ServiceConfig) {
        // An id that matches no generator is ignored without error.
        serviceGenerators.firstOrNull { it.id == id }?.connect(config)
    }

    override suspend fun disconnect(id: String) {
        // Throws NoSuchElementException when no current instance has this id.
        serviceInstances.value.first { it.id == id }.let { it.parent.disconnect(id) }
    }

    // Re-emits the combined instances of all generators whenever any one of them changes.
    override val serviceInstances: StateFlow<List<ServiceInstance>> = channelFlow {
        serviceGenerators.forEach {
            launch {
                it.serviceInstances.collectLatest {
                    // Reads every generator's current value, not only the one that emitted, so A
                    // with 2 instances and B with 1 gives 3.
                    val instances = serviceGenerators.flatMap { it.serviceInstances.value }
                    send(instances)
                }
            }
        }
    }.stateIn(this, SharingStarted.Eagerly, emptyList())

    /**
     * Every generator receives every service, so 3 services and 2 generators make 6 update calls.
     */
    fun update(services: List<Service>) {
        services.forEach { service ->
            serviceGenerators.forEach { generator ->
                generator.update(service)
            }
        }
    }
}
