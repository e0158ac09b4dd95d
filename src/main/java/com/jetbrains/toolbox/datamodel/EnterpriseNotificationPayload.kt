/*
 * Holds sets of installed and disabled plugins, plus a nullable VM-options-changed flag.
 */
package com.jetbrains.toolbox.datamodel

data class EnterpriseNotificationPayload(
    val installedPlugins: Set<PluginInfo>,
    val disabledPlugins: Set<PluginInfo>,
    val vmOptionsChanged: Boolean?
)
