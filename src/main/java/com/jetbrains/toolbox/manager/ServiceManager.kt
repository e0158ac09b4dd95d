/*
 * Contract for a coroutine-scoped manager that exposes service generators and an observable list
 * of service instances, and connects or disconnects services by id.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ServiceManager : CoroutineScope {
    val serviceGenerators: List<ServiceGenerator<ServiceInstance>>
    val serviceInstances: StateFlow<List<ServiceInstance>>

    /**
     * Returns the first generator with a matching id, or null.
     */
    fun getServiceGenerator(id: String): ServiceGenerator<ServiceInstance>? = serviceGenerators.find { it.id == id }

    suspend fun connect(id: String, config: ServiceConfig)

    suspend fun disconnect(id: String)
}
