/*
 * Coroutine-scoped contract for installing, updating, uninstalling and launching tools, with
 * current tool state exposed as an observable model flow.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.ToolInstance
import com.jetbrains.toolbox.model.ToolModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface ToolManager : CoroutineScope {

  val model: StateFlow<ToolModel>

  suspend fun install(toolId: String, channelId: String, buildNumber: String): ToolInstance

  /**
   * Identifies the installed tool by its path rather than by tool id.
   */
  suspend fun update(toolPath: Path, channelId: String, buildNumber: String): ToolInstance

  suspend fun uninstall(toolInstance: ToolInstance)

  /**
   * Nullable result, unlike ToolUninstaller.canUninstall, so callers must handle null.
   */
  suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult?

  fun changeChannelSettings(toolPath: Path, transformer: (Channel) -> Channel)

  fun launchTool(toolPath: Path)
}
