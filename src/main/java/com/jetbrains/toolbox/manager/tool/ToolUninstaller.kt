/*
 * Contract for checking whether a tool instance can be uninstalled, and uninstalling it.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.model.ToolInstance

interface ToolUninstaller{

  suspend fun uninstall(tool: ToolInstance): UninstallResult

  suspend fun canUninstall(tool: ToolInstance): UninstallResult
}
