/*
 * Exposes the enterprise machine config as observable state, plus suspend calls to accept a
 * suggested config or leave the organization.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.util.mapState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface EnterpriseConfigManager : CoroutineScope {

    val configPath: File?

    val solidConfig: StateFlow<TbeMachineConfig?>

    /**
     * True while solidConfig is non-null; this default getter maps the flow anew on each access.
     */
    val isConnected: StateFlow<Boolean>
        get() = solidConfig.mapState { it != null }

    val hasAdminLevelConfig: Boolean

    suspend fun acceptConfigFromLink(suggestion: ToolboxEnterpriseMachineConfigSuggestion)

    suspend fun leaveOrganization()

}
