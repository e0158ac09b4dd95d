/*
 * Publishes the list of local tool instances as a read-only StateFlow.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow

interface LocalToolsProvider {
    val localTools: StateFlow<List<ToolInstance>>
}
