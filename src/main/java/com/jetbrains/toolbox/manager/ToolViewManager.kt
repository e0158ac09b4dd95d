package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import okio.Path

/**
 * Factories for tool view models; every call builds a new instance rather than returning a cached
 * one.
 */
interface ToolViewManager {
    fun toolsList(): ToolsListViewModel
    fun availableToolMeta(toolId: String): AvailableToolMetaViewModel
    fun installedToolMeta(channelId: Path): InstalledToolMetaViewModel
}
