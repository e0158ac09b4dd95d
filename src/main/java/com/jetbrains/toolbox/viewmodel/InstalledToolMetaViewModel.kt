/*
 * Builds the view state for one installed tool channel by combining the translation state with the
 * tool manager's model, and turns user actions into channel settings changes. The state is
 * recomputed whenever either input emits. Each time, it finds the channel by installation folder,
 * gathers the available versions of the same application type, and derives the settings and about
 * sections. The three handlers read the model's current value and submit a modified copy of the
 * channel through changeChannelSettings. They never change state directly; state follows once the
 * manager's model emits.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.logic.orMax
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.util.combineStates
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

class InstalledToolMetaViewModel(
    private val channelId: ChannelId,
    private val toolManager: ToolManager,
    i18n: StateFlow<I18n>
) {

    /**
     * checkNotNull throws IllegalStateException when no tool's installation folder matches
     * channelId, so the mapping fails if the channel leaves the model while it is observed.
     */
    val state = combineStates(i18n, toolManager.model) { tr, model ->
        val status = checkNotNull(model.tools.firstOrNull { ChannelId(it.channel.installationFolder) == channelId }) {
            "Couldn't find meta for $channelId"
        }

        val channel = status.channel
        val availableTools = model.availableTools.filter { it.tool.applicationType == channel.applicationType }

        val availableVersions = availableTools.map { it.version }
        val qualities = availableVersions.map { it.quality }

        val qualityFilter = channel.qualityFilter

        // Orders go into a set, so several versions sharing a quality count once. The current
        // selection's order is added even if no available version has it. Example: available
        // orders {1, 1} with selection 1 give a single option, which is then cleared.
        val availableOptions = qualities.map { it.order }.toMutableSet()
        availableOptions.add(qualityFilter.quality.order)
        // A single option leaves nothing to choose from
        if (availableOptions.size <= 1) {
            availableOptions.clear()
        }

        val toolBuild = status.toolInstance.build
        val currentVersion = toolBuild.version

        val toolSettingsState = InstalledToolSettingsViewState(
            channelId = channelId,
            installUpdatesAutomatically = channel.autoUpdate,
            updateToOptions = availableOptions.sorted().mapIndexedNotNull { index, kind ->
                val version = qualities.firstOrNull { it.order == kind } ?: return@mapIndexedNotNull null
                // Options are sorted by order; only the last (highest order) gets the warning.
                // Orders with no matching available quality (such as the one added for the current
                // selection) are dropped. Example: orders {0, 2} give two options, with the warning
                // only on order 2.
                InstalledToolSettingsViewState.UpdateOption(
                    order = kind,
                    text = tr.tr(version.name),
                    description = tr.tr(version.description),
                    warning = index == availableOptions.size - 1
                )
            },
            selectedUpdateToOption = qualityFilter.quality.order,
            keepUsingVersionToggle = qualityFilter.version != null,
            keepUsingVersionName = currentVersion.majorVersion.orMax().name
        )

        val toolAboutState = InstalledToolAboutViewState(
            toolId = toolBuild.tool.applicationType,
            channelId = channelId,
            toolName = toolBuild.tool.name,
            icon = currentVersion.icon,
            versionName = currentVersion.name,
            buildNumber = toolBuild.build.id,
            links = toolBuild.tool.productOverview?.additionalLinks?.map {
                it.toToolLink(toolBuild.tool.applicationType, tr)
            }.orEmpty(),
            allowOtherVersionsLink = availableVersions.isNotEmpty(),
            whatsNewInToolViewState = InstalledToolViewState.WhatsNewInToolViewState(
                toolBuild.tool.applicationType,
                channelId,
                currentVersion.name,
                toolBuild.build.id,
                status.update?.build?.let { InstalledToolViewState.UpdateItem.from(it) }
            )
        )

        InstalledToolMetaViewState(
            channelId = channelId,
            applicationType = toolBuild.tool.applicationType,
            build = toolBuild.build.id,
            title = toolBuild.toolVersion.displayName,
            settings = toolSettingsState,
            about = toolAboutState
        )

    }

    fun onInstallUpdatesAutomatically(value: Boolean) {
        // channelId.path identifies the channel to the manager, and only autoUpdate is replaced in
        // the copy.
        toolManager.changeChannelSettings(channelId.path) { it.copy(autoUpdate = value) }
    }

    fun onSelectedUpdateToOption(value: Int) {
        // Returns without any change if the channel is no longer in the model.
        val tool = toolManager.model.value.tools.firstOrNull { ChannelId(it.channel.installationFolder) == channelId } ?: return
        val availableOptions =
            toolManager.model.value.availableTools.filter { it.tool.applicationType == tool.channel.applicationType }
                .map { it.version.quality }
        toolManager.changeChannelSettings(channelId.path) { channel ->
            channel.copy(
                qualityFilter = channel.qualityFilter.copy(
                    quality = availableOptions.first { it.order == value }
                )
            )
        }
    }

    fun onKeepUsingVersionToggle(value: Boolean) {
        val tool = toolManager.model.value.tools.firstOrNull { ChannelId(it.channel.installationFolder) == channelId } ?: return
        // Turning the toggle on pins the installed build's major version in the quality filter.
        // Turning it off stores null, which keepUsingVersionToggle reads back as off.
        toolManager.changeChannelSettings(channelId.path) { channel ->
            channel.copy(
                qualityFilter = channel.qualityFilter.copy(
                    version = if (value) tool.toolInstance.build.version.majorVersion else null
                )
            )
        }
    }
}
