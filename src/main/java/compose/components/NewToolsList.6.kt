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
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import compose.components.layout.ItemMenu
import jewel.DropdownItem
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
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val fus = LocalStatisticsManager.current
    val bus = LocalToolManager.current
    val i18n = LocalI18n.current

    // The installed build number is shown only when internal mode and its showInstalledBuild
    // option are both on.
    val versionWithBuild = settings.internal.enabled && settings.internal.showInstalledBuild
    // A non-null progress means an operation is running, so version changes and uninstall are
    // disabled until it clears.
    val idle = tool.progress == null
    val actions = mutableListOf<DropdownItem<String>>()

    actions.add(DropdownItem(i18n.tr("Settings"), "settings"))
    if (tool.whatsNew != null) {
        actions.add(DropdownItem((i18n.tr("What's new")), "whats-new")) // TODO: unimplemented?
    }
    if (available) {
        actions.add(DropdownItem((i18n.tr("Other versions")), "other-versions")) // TODO: unimplemented?
    }

    // The delimiter separates the informational entries above from the entries that change the
    // installation below.
    actions.add(DropdownItem.delimiter)

    // Update and skip both show the same version string, and both are disabled while the tool has
    // progress.
    tool.updateItem?.let { updateItem ->
        actions.add(DropdownItem((i18n.tr("Update to {{version}}", "version" to updateItem.getToolVersion(versionWithBuild))), "update-to", idle))
        actions.add(DropdownItem((i18n.tr("Skip {{version}}", "version" to updateItem.getToolVersion(versionWithBuild))), "skip", idle))
    }
    tool.downgradeItem?.let { downgradeItem ->
        actions.add(DropdownItem((i18n.tr("Downgrade to {{version}}", "version" to downgradeItem.getToolVersion(versionWithBuild))), "downgrade", idle))
    }
    // Uninstall uses a custom content factory instead of a plain label, so its text is drawn in
    // the theme's onError color.
    actions.add(DropdownItem("uninstall", idle) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError) {
            UninstallLabel(i18n)
        }
    })
    ItemMenu(i18n.tr("Tool actions"), actions, onSelect = { selected ->
        when (selected) {
            "update-to" -> {}

            "uninstall" -> {
                val item = FusEnums.UISelectedItem.UNINSTALL
                // The tool instance is looked up by the channel's installation folder
                val theTool =
                    bus.model.value.tools.first { it.channel.installationFolder == tool.channelId.path }.toolInstance
                onUninstalling(NewToolUninstallInfo(theTool))
            }

            "whats-new" -> {}

            "other-versions" -> {}

            "settings" -> {
                val item = FusEnums.UISelectedItem.SETTINGS
                fus.logger.logVararg(Fus.Counters.UI.toolSettings) { }
                // The meta screen is keyed by channel id, and the tool name is passed along with
                // it.
                navigator.navigate(
                    Screen.InstalledToolMeta(
                        channelId = tool.channelId,
                        name = tool.name
                    )
                )
            }
        }
    }, modifier = Modifier.testTag("installedToolMenu"), onOpen = {
        fus.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { }
    }, onClose = {
        fus.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { }
    }) { tooltip ->
        MoreIcon(tooltip)
        // The first-IDE-installed callout is drawn next to the menu icon unless onboarding is
        // suppressed for this row.
        if (!suppressOnboarding) {
            FirstIDEInstalledCallout()
        }
    }
}
