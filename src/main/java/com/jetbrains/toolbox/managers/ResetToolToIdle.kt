/*
 * Clears any in-progress status by copying the tool with Idle status.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.model.ToolStatus
import com.jetbrains.toolbox.model.ToolWithStatus

private object ResetToolToIdle : (ToolWithStatus) -> ToolWithStatus by { tool -> tool.copy(status = ToolStatus.Idle) }
