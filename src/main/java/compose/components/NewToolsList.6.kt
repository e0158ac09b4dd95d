/*
 * Builds the action menu for one installed tool. It first assembles a list of dropdown items from
 * the tool's view state, then, on selection, sends the chosen key to the tool manager, the
 * navigator or the uninstall callback. Keys are plain strings, so each key added to the list must
 * match a branch of the selection `when`. Each recognised selection, and each opening and closing
 * of the menu, is logged to the statistics logger.
 */
package compose.components

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalToolManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import compose.components.layout.ItemMenu
import jewel.DropdownItem
import kotlinx.coroutines.launch
import compose.views.tools.available.ToolOverviewTabs
import navigation.Screen
import navigation.LocalNavigator

// Dropdown menu of an installed tool and its actions.
@Composable
internal fun InstalledToolMenu(
    tool: InstalledToolViewState,
    available: Boolean,
    suppressOnboarding: Boolean,
    onUninstalling: (NewToolUninstallInfo) -> Unit,
) {
    val navigator = LocalNavigator.current
    // Collected as state, so a settings change recomposes the menu and rebuilds its labels.
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val fus = LocalStatisticsManager.current
    val bus = LocalToolManager.current
    val i18n = LocalI18n.current

    // Build numbers appear in version labels only when internal mode and its showInstalledBuild
    // option are both on.
    val versionWithBuild = settings.internal.enabled && settings.internal.showInstalledBuild
    // A non-null progress means an operation is running. This flag is then passed as the enabled
    // state of the update, skip, downgrade and uninstall entries.
    val idle = tool.progress == null
    // The list is rebuilt on every recomposition, and the order of the add calls is the order
    // shown in the menu.
    val actions = mutableListOf<DropdownItem<String>>()

    actions.add(DropdownItem(i18n.tr("Settings"), "settings"))
    // What's new is offered only when the tool has release notes to show.
    if (tool.whatsNew != null) {
        actions.add(DropdownItem((i18n.tr("What's new")), "whats-new"))
    }
    if (available) {
        actions.add(DropdownItem((i18n.tr("Other versions")), "other-versions"))
    }

    // Separates the navigation entries above from the version and lifecycle actions below.
    actions.add(DropdownItem.delimiter)

    // Update and skip both name the same pending version and are absent when there is no update.
    tool.updateItem?.let { updateItem ->
        actions.add(DropdownItem((i18n.tr("Update to {{version}}", "version" to updateItem.getToolVersion(versionWithBuild))), "update-to", idle))
        actions.add(DropdownItem((i18n.tr("Skip {{version}}", "version" to updateItem.getToolVersion(versionWithBuild))), "skip", idle))
    }
    tool.downgradeItem?.let { downgradeItem ->
        actions.add(DropdownItem((i18n.tr("Downgrade to {{version}}", "version" to downgradeItem.getToolVersion(versionWithBuild))), "downgrade", idle))
    }
    // This entry gets a composable label instead of a text, drawn in the theme's onError colour.
    actions.add(DropdownItem("uninstall", idle) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError) {
            UninstallLabel(i18n)
        }
    })
    ItemMenu(i18n.tr("Tool actions"), actions, onSelect = { selected ->
        val item = when (selected) {
            "update-to" -> {
                // Runs the update in the manager's coroutine scope, so the menu returns right
                // away. The target is given by its version name and raw build number.
                tool.updateItem?.let { bus.launch { bus.update(tool.channelId.path, it.distributionId.versionName, it.distributionId.buildNumber.value) } }
                FusEnums.UISelectedItem.UPDATE
            }

            "skip" -> {
                // The skipped build leaves the channel's update filter, which recomputes the update.
                tool.updateItem?.let { update ->
                    bus.changeChannelSettings(tool.channelId.path) { it.copy(qualityFilter = it.qualityFilter.copy(skipped = it.qualityFilter.skipped + update.distributionId.buildNumber)) }
                }
                // The log entry is recorded even when there is no update item and nothing is
                // skipped.
                FusEnums.UISelectedItem.SKIP_UPDATE
            }

            "downgrade" -> {
                // A downgrade uses the same update call, only with the downgrade target's version.
                tool.downgradeItem?.let { bus.launch { bus.update(tool.channelId.path, it.distributionId.versionName, it.distributionId.buildNumber.value) } }
                FusEnums.UISelectedItem.DOWNGRADE
            }

            "uninstall" -> {
                // The tool instance is looked up by the channel's installation folder
                val theTool =
                    bus.model.value.tools.first { it.channel.installationFolder == tool.channelId.path }.toolInstance
                // Nothing is removed here. The caller gets the instance and carries out the
                // uninstall. Because first throws when nothing matches, the model must still hold
                // this channel.
                onUninstalling(NewToolUninstallInfo(theTool))
                FusEnums.UISelectedItem.UNINSTALL
            }

            "whats-new" -> {
                // The link click is logged before navigating, with the tool tab as its source.
                fus.logger.logVararg(Fus.Counters.UI.whatsNew, WhatsNewInToolLinkAction(FusEnums.UISource.TOOL_TAB, tool, null))
                // The installed version's release notes, on the screen that shows a version's notes.
                val distribution = DistributionId(tool.toolId, tool.version, tool.build)
                // Reuses the available-version screen, filling its state only from the installed
                // version's fields.
                navigator.navigate(Screen.NewWhatsNewInAvailableTool(ToolVersionViewState(tool.toolId, tool.name, tool.version, null, tool.build,
                    distribution, false, true, tool.whatsNew, null, ToolInstallFooterViewState(tool.name, tool.version, true, null, distribution, false))))
                FusEnums.UISelectedItem.WHATS_NEW
            }

            "other-versions" -> {
                // Opens the tool's catalogue page directly on its Versions tab.
                navigator.navigate(Screen.NewAvailableTool(tool.toolId, tool.name, ToolOverviewTabs.Versions))
                FusEnums.UISelectedItem.OTHER_VERSIONS
            }

            "settings" -> {
                // Records the settings open as a mouse action, tagged with the tool id and
                // installed build.
                fus.logger.logVararg(Fus.Counters.UI.toolSettings) { action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; this.tool = tool.toolId; build = tool.build }
                navigator.navigate(
                    Screen.InstalledToolMeta(
                        channelId = tool.channelId,
                        name = tool.name
                    )
                )
                FusEnums.UISelectedItem.SETTINGS
            }

            else -> null
        }
        item?.let { fus.logger.logVararg(Fus.Counters.UI.installedToolsPopup, InstalledToolMenuSelectedItemLog(it)) }
    }, modifier = Modifier.testTag("installedToolMenu"), onOpen = {
        fus.logger.logVararg(Fus.Counters.UI.installedToolsPopup, InstalledToolMenuOpenLog)
    }, onClose = {
        fus.logger.logVararg(Fus.Counters.UI.installedToolsPopup, InstalledToolMenuCloseLog)
    }) { tooltip ->
        MoreIcon(tooltip)
        // The first-IDE callout is drawn beside the menu icon unless the caller suppresses
        // onboarding.
        if (!suppressOnboarding) {
            FirstIDEInstalledCallout()
        }
    }
}
