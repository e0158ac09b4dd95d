/*
 * Builds a tool view model on each call, so nothing is cached and every call returns a new
 * instance. Every view model gets the tool manager and the shared I18n state flow, so it can
 * follow translation changes itself.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import kotlin.coroutines.CoroutineContext

/**
 * The default coroutine context pairs a SupervisorJob with Dispatchers.Default, so one failing
 * child does not cancel the scope's other children; callers may pass their own context.
 */
class ToolViewManagerImpl(
    private val feedProvider: FeedProvider,
    private val toolManager: ToolManager,
    private val i18nState: StateFlow<I18n>,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default,
) : CoroutineScope, ToolViewManager {

    /**
     * Only the list view model also gets the feed provider.
     */
    override fun toolsList(): ToolsListViewModel {
        return ToolsListViewModel(feedProvider, toolManager, i18nState)
    }

    override fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel {
        return AvailableToolMetaViewModel(toolId, toolManager, i18nState)
    }

    /**
     * Installed tools are found by their channel id (the installation folder), while available tools
     * are found by their application type.
     */
    override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel {
        return InstalledToolMetaViewModel(channelId, toolManager, i18nState)
    }
}
