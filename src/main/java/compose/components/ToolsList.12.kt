/*
 * Builds and shows the action menu for one installed tool entry. A list of dropdown items is
 * assembled from the entry's settings model, its optional update, rollback, downgrade and
 * skipped-update targets, and the available flag, then handed to ItemMenu. A selection is
 * dispatched on its string key: it navigates to a screen, launches an action coroutine on the
 * application manager, or calls onUninstalling. The matching UISelectedItem is then logged, and
 * opening and closing the menu are logged too. Every key added to the list must have a matching
 * branch in onSelect, or its selection is logged without an item.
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
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import compose.components.layout.ItemMenu
import jewel.DropdownItem
import kotlinx.coroutines.launch
import navigation.Screen
import navigation.LocalNavigator

/**
 * Dropdown menu with the actions available for an installed tool. The chosen
 * action is reported to the statistics logger.
 */
@Composable
internal fun InstalledToolMenu(
    entry: ApplicationManagerModelLocalEntryModel,
    available: Boolean,
    suppressOnboarding: Boolean,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current
    // Settings are collected as Compose state, so the menu recomposes with fresh version labels
    // when the internal flags change.
    val settings by settingsManager.settings.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The build-number postfix is passed to getToolVersion only when internal mode is enabled and
    // showInstalledBuild is also set.
    val displayBuildNumberPostfix =
        settings.internal.enabled && settings.internal.showInstalledBuild
    // A null progress means no operation is running on the entry. While progress is non-null,
    // every version-changing item and Uninstall is disabled, so none of them can be picked during
    // an operation.
    val isIdle = entry.progress == null
    // The list is rebuilt on every recomposition, and the order of the add calls is the order the
    // items appear in the menu.
    val items = mutableListOf<DropdownItem<String>>()
    if (entry.settingsModel.resharper != null) {
        items.add(
            DropdownItem(
                i18n.tr("Setup wizard…"),
                "configure-resharper"
            )
        )
    }
    // Settings is always listed, but it is disabled unless the entry is installed.
    items.add(DropdownItem(i18n.tr("Settings"), "settings", enabled = entry.isInstalled))
    if (entry.feedItem.whatsNew != null) {
        items.add(DropdownItem(i18n.tr("What's new"), "whats-new"))
    }
    // The available flag comes from the caller and is the only condition for showing Other
    // versions.
    if (available) {
        items.add(DropdownItem(i18n.tr("Other versions"), "other-versions"))
    }
    // The delimiter has no key of its own and only separates the navigation items above from the
    // version actions below.
    items.add(DropdownItem.delimiter)
    // Update and Skip share the same target version, so both appear only when defaultUpdate is
    // non-null and both vanish together.
    entry.defaultUpdate?.let {
        items.add(
            DropdownItem(
                i18n.tr("Update to {{version}}", "version" to getToolVersion(it, displayBuildNumberPostfix)),
                "update-to",
                enabled = isIdle
            )
        )
        items.add(
            DropdownItem(
                i18n.tr("Skip {{version}}", "version" to getToolVersion(it, displayBuildNumberPostfix)),
                "skip",
                enabled = isIdle
            )
        )
    }
    entry.installRollback?.let {
        items.add(
            DropdownItem(
                i18n.tr("Roll back to {{version}}", "version" to getToolVersion(it, displayBuildNumberPostfix)),
                "rollback",
                enabled = isIdle
            )
        )
    }
    entry.downgrade?.let {
        items.add(
            DropdownItem(
                i18n.tr("Downgrade to {{version}}", "version" to getToolVersion(it, displayBuildNumberPostfix)),
                "downgrade",
                enabled = isIdle
            )
        )
    }
    entry.skippedUpdate?.let {
        items.add(
            DropdownItem(
                i18n.tr(
                    "Install skipped {{version}}",
                    "version" to getToolVersion(it, displayBuildNumberPostfix)
                ),
                "install-skipped",
                enabled = isIdle
            )
        )
    }
    // The uninstall item has composable content instead of a text label, so its colour can be set
    // to the theme's onError colour.
    items.add(
        DropdownItem(
            "uninstall",
            enabled = isIdle
        ) {
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError) { UninstallLabel(i18n) }
        }
    )
    // When a key matches no branch, uiSelectedItem is null. The installedToolsPopup counter is
    // still logged, but its builder adds no selected-item data.
    ItemMenu(
        i18n.tr("Tool actions"),
        items,
        onSelect = { key ->
            val uiSelectedItem = when (key) {
                "settings" -> {
                    // When entry.settings is null, installedViaLink falls back to false for the
                    // settings screen.
                    val toolSettings = entry.settings
                    // The toolSettings counter records a mouse-driven open with the tool type and
                    // build. The popup selection log is written later, at the end of onSelect.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) { action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; tool = entry.feedItem.applicationType; build = entry.feedItem.build }
                    navigator.navigate(
                        Screen.InstalledToolSettings(
                            ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId),
                            toolSettings?.installedViaLink ?: false
                        )
                    )
                    UISelectedItem.SETTINGS
                }

                "configure-resharper" -> {
                    // launch returns at once, so the activation runs in the application manager's
                    // scope and onSelect does not wait for it.
                    applicationManager.launch {
                        applicationManager.activateApplication(entry.feedItem.applicationType, entry.channelId, null)
                    }
                    UISelectedItem.CONFIGURE_RESHARPER
                }

                "uninstall" -> {
                    // Uninstalling is not done here. The caller gets the tool's name, type and
                    // channel through onUninstalling and decides what happens next.
                    onUninstalling(ToolUninstallInfo(entry.feedItem.name, entry.feedItem.applicationType, entry.channelId))
                    UISelectedItem.UNINSTALL
                }

                "rollback" -> {
                    applicationManager.launch {
                        // Each action object is invoked with the launched coroutine's scope as its
                        // argument. The same pattern is used for skip, update, downgrade and
                        // install-skipped.
                        RollbackApplicationAction(applicationManager, entry)(this)
                    }
                    UISelectedItem.ROLLBACK
                }

                "whats-new" -> {
                    // What's new logs its own counter with the feed item, in addition to the popup
                    // selection log.
                    statisticsManager.logger.logVararg(
                        Fus.Counters.UI.whatsNew,
                        InstalledToolMenuToolAction(entry.feedItem)
                    )
                    navigator.navigate(
                        Screen.WhatsNewInInstalledTool(
                            entry.feedItem,
                            ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId),
                            entry.isDetected,
                            entry.settings?.installedViaLink ?: false
                        )
                    )
                    UISelectedItem.WHATS_NEW
                }

                "skip" -> {
                    applicationManager.launch {
                        SkipDefaultUpdateItemAction(applicationManager, entry)(this)
                    }
                    UISelectedItem.SKIP_UPDATE
                }

                "update-to" -> {
                    applicationManager.launch {
                        UpdateApplicationAction(applicationManager, entry)(this)
                    }
                    UISelectedItem.UPDATE
                }

                "other-versions" -> {
                    // The versions screen is opened by application type and name only; the entry's
                    // channel is not passed.
                    navigator.navigate(
                        Screen.ToolVersions(entry.feedItem.applicationType, entry.feedItem.name)
                    )
                    UISelectedItem.OTHER_VERSIONS
                }

                "downgrade" -> {
                    applicationManager.launch {
                        DowngradeApplicationAction(applicationManager, entry)(this)
                    }
                    UISelectedItem.DOWNGRADE
                }

                "install-skipped" -> {
                    applicationManager.launch {
                        // Installing a skipped version uses the update-once action rather than the
                        // regular update action.
                        UpdateApplicationOnceAction(applicationManager, entry)(this)
                    }
                    UISelectedItem.INSTALL_SKIPPED
                }

                else -> null
            }
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.installedToolsPopup
            ) { uiSelectedItem?.let { InstalledToolMenuSelectedItemLog(it)(this) } }
        },
        modifier = Modifier.testTag("installedToolMenu"),
        onOpen = {
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.installedToolsPopup,
                InstalledToolMenuOpenLog
            )
        },
        onClose = {
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.installedToolsPopup,
                InstalledToolMenuCloseLog
            )
        },
        content = { tooltip ->
            MoreIcon(tooltip)
            if (!suppressOnboarding) {
                // The first-IDE-installed callout is drawn next to the menu icon unless the caller
                // suppresses onboarding.
                FirstIDEInstalledCallout()
            }
        }
    )
}
