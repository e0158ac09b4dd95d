/*
 * Builds the actions dropdown for a tool that was found on disk rather than installed by the app.
 * It reads the entry's update, uninstall and progress state into one list of string-keyed
 * DropdownItem values and hands that list to ItemMenu. ItemMenu reports a selected key to a
 * callback, which sends it to one of three actions. "locate" and "update" start coroutines through
 * applicationManager.launch, and "uninstall" is passed back to the caller through onUninstalling.
 * Selecting an item, opening the menu and closing it each log an installedToolsPopup statistics
 * event with manuallyInstalled set.
 */
package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.layout.ItemMenu
import jewel.DropdownItem
import jewel.getUnit
import kotlinx.coroutines.launch

// Menu offered for a tool that was installed manually: a description of its state,
// the dropdown entries and the actions they trigger.
@Composable
fun ManuallyInstalledToolMenu(entry: ApplicationManagerModelLocalEntryModel, onUninstalling: (ToolUninstallInfo) -> Unit) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    val defaultUpdate = entry.defaultUpdate
    val toolName = entry.feedItem.name
    val promoteUninstall = entry.promoteUninstall
    val progress = entry.progress
    val canBeUninstalled = entry.canBeUninstalled
    // The list is rebuilt on every composition in this order: a read-only header, a delimiter, an
    // optional Update item, the locate item, then either the uninstall item or a permission
    // notice.
    val menuItems = mutableListOf<DropdownItem<String>>().apply {
        // The sentences are joined with single spaces. If defaultUpdate is non-null and
        // promoteUninstall is true, the message has all three sentences.
        val message = buildString {
            append(i18n.tr("{{tool}} is installed manually.", "tool" to toolName))
            if (defaultUpdate != null) {
                append(" ${i18n.tr("Update will install it via {{appName}}.", "appName" to "Toolbox App")}")
            }
            if (promoteUninstall) {
                append(" ${i18n.tr("There is a newer version installed via {{appName}}.", "appName" to "Toolbox App")}")
            }
        }
        // The header has an empty key, so the when below would map it to null.
        add(DropdownItem("", readOnly = true) {
            Column {
                Text(
                    text = i18n.tr("Detected IDE"),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.subtitle1,
                )
                Spacer(Modifier.height(getUnit(0.5)))
                Text(message)
            }
        })
        add(DropdownItem.delimiter)

        // Update is listed only when an update exists and no newer app-installed copy is promoted.
        // It stays disabled while progress is non-null, which stops a second action from starting
        // during one already in progress.
        if (!promoteUninstall && defaultUpdate != null) {
            add(DropdownItem(i18n.tr("Update"), "update", enabled = progress == null))
        }

        add(DropdownItem(i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegration.getFileManagerName()), "locate"))

        // If canBeUninstalled is true and promoteUninstall is also true, neither the uninstall
        // item nor the permission notice is added.
        if (canBeUninstalled) {
            if (!promoteUninstall) {
                add(
                    DropdownItem("uninstall", enabled = progress == null) {
                        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError) {
                            UninstallLabel(i18n)
                        }
                    }
                )
            }
        } else {
            add(DropdownItem.delimiter)
            // This notice is disabled and has an empty key, so it only informs.
            add(DropdownItem(i18n.tr("{{appName}} doesn't have permission to uninstall {{tool}}.", "appName" to "Toolbox App", "tool" to toolName), "", enabled = false))
        }
    }

    ItemMenu(
        i18n.tr("Tool actions"),
        menuItems.toList(),
        { key ->
            val selectedItem: FusEnums.UISelectedItem? = when (key) {
                "locate" -> {
                    applicationManager.launch {
                        osIntegration.openPath(entry.fullPath)
                    }
                    FusEnums.UISelectedItem.SHOW
                }
                "update" -> {
                    applicationManager.launch {
                        // An UpdateApplicationAction is created for this entry and then invoked
                        // with the launched coroutine's scope as its argument.
                        UpdateApplicationAction(applicationManager, entry)(this)
                    }
                    FusEnums.UISelectedItem.UPDATE
                }
                "uninstall" -> {
                    // Nothing is uninstalled here. The caller receives the tool's name,
                    // application type and channel id and decides what to do.
                    onUninstalling(
                        ToolUninstallInfo(
                            entry.feedItem.name,
                            entry.feedItem.applicationType,
                            entry.channelId
                        )
                    )
                    FusEnums.UISelectedItem.UNINSTALL
                }
                else -> null
            }
            // The event is logged as soon as an action is dispatched, without waiting for the
            // launched coroutine. Unknown keys are logged with a null selectedItem.
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                generator = FusEnums.UIGenerator.MOUSE
                manuallyInstalled = true
                action = FusEnums.UIAction.ACTION
                this.selectedItem = selectedItem
            }
        },
        Modifier.testTag("manuallyInstalledToolMenu"),
        onOpen = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                // Opening and closing log the same generator and manuallyInstalled flag as a
                // selection, differ only in action, and carry no selected item.
                generator = FusEnums.UIGenerator.MOUSE
                manuallyInstalled = true
                action = FusEnums.UIAction.OPEN
            }
        },
        onClose = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                generator = FusEnums.UIGenerator.MOUSE
                manuallyInstalled = true
                action = FusEnums.UIAction.CLOSE
            }
        },
    )
}
