/*
 * Serializable notification data listing installed and disabled plugins, a nullable VM-options
 * flag and an optional update, which a secondary constructor builds from an enterprise payload.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPayload(
    val installedPlugins: Set<PluginInfo> = emptySet(),
    val disabledPlugins: Set<PluginInfo> = emptySet(),
    val vmOptionsChanged: Boolean? = null,
    val update: Update? = null
) {
    /**
     * A null enterprise payload yields empty plugin sets and a null vmOptionsChanged, leaving
     * update as the only field that can carry a value.
     */
    constructor(enterprisePayload: EnterpriseNotificationPayload?, update: Update?) : this(
        installedPlugins = enterprisePayload?.installedPlugins ?: emptySet(),
        disabledPlugins = enterprisePayload?.disabledPlugins ?: emptySet(),
        vmOptionsChanged = enterprisePayload?.vmOptionsChanged,
        update = update
    )
}
