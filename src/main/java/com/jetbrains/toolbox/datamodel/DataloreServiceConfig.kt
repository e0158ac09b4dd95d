/*
 * ServiceConfig whose only setting is an optional OSIntegrationManager, null by default.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager

data class DataloreServiceConfig (
    val osIntegrationManager : OSIntegrationManager? = null
) : ServiceConfig
