/*
 * Declares factories for tool view models: the tools list, an available tool looked up by
 * application type, and an installed tool looked up by channel id.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

interface ToolViewManager {
    fun toolsList(): ToolsListViewModel
    fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel
    fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel
}
