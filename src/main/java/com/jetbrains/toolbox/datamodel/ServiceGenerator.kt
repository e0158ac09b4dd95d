/*
 * Contract for a source of service instances, which publishes them and its feed info as StateFlows
 * and connects through a ServiceConfig.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

interface ServiceGenerator<I : ServiceInstance> {
    val id: String
    val serviceInstances: StateFlow<List<I>>
    val requiresLogin: Boolean
    suspend fun connect(config: ServiceConfig)
    suspend fun disconnect(id: String)
    val info: StateFlow<Service>
    fun update(service: Service): Boolean
    /**
     * True if the filter matches the name, the translated description or the translated overview
     * HTML; checks stop at the first hit.
     */
    fun matches(filter: String, i18n: I18n): Boolean =
        valueMatches(info.value.name, filter)
                || valueMatches(i18n.tr(info.value.description), filter)
                || valueMatches(i18n.tr(info.value.productOverview.htmlDescription), filter)

    val fusId: String
}
