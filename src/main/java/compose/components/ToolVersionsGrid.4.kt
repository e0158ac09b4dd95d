/*
 * Builds the "more actions" dropdown shown on a tool version in the grid, with one overload
 * working from feed and model entries and another from a ToolVersionViewState. Each overload
 * builds its item list on every recomposition, and a click is matched by the item's string key. A
 * click first logs a statistics counter, then either navigates to a what's-new screen or starts an
 * install in a coroutine launched on the application manager. The private accessors at the end
 * read and write the Compose state values behind the grid, turning Dp values into plain floats and
 * back.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import jewel.Dropdown
import jewel.DropdownItem
import kotlinx.coroutines.launch
import navigation.Screen
import navigation.LocalNavigator

/**
 * Menu for a remote feed version; installedTool is null when no local entry matches the tool.
 */
@Composable
internal fun GridMenu(
    availableVersion: RemoteFeedItem,
    availableTool: ApplicationManagerModelRemoteEntryModel,
    installedTool: ApplicationManagerModelLocalEntryModel?,
) {
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // The list is rebuilt from the current arguments, so its items follow feed and install state
    // as they change.
    val items = buildList {
        if (availableVersion.whatsNew != null) {
            add(DropdownItem(i18n.tr("What's new"), "whats-new"))
        }
        if (installedTool != null) {
            // Disabled while the local entry has a non-null progress, so no second install starts
            // during a running operation.
            add(DropdownItem(i18n.tr("Install one more instance"), "install-again", enabled = installedTool.progress == null))
        }
    }

    // An empty list also disables the dropdown itself, so a version with no what's-new data on an
    // uninstalled tool shows an inactive icon.
    Dropdown(
        items,
        onItemClick = { item ->
            if (item == "whats-new") {
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, GridMenuOpenVersion(availableVersion))
                navigator.navigate(
                    Screen.WhatsNewInAvailableTool(
                        ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion),
                        availableTool.feedItem.applicationType
                    )
                )
            } else if (item == "install-again") {
                // "install-again" is only added when installedTool is non-null, and this lambda
                // captures the same value, so the assertion holds when the item is clicked.
                val feedItem = installedTool?.feedItem!!
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools, GridMenuInstallOtherVersion(feedItem))
                // The install runs in a coroutine on the application manager's scope rather than
                // the composition's, and the built object is invoked with that coroutine scope.
                applicationManager.launch { GridMenuInstallAvailable(applicationManager, availableVersion)(this) }
            }
        },
        enabled = items.isNotEmpty(),
        anchorIndication = MoreIconHoverIndication(),
        modifier = Modifier.testTag("Tool version dropdown")
    ) {
        MoreIcon(i18n.tr("Actions"))
    }
}

/**
 * Menu for a view-state entry; it offers the same two actions, keyed by distributionId instead of
 * a feed item.
 */
@Composable
internal fun GridMenu(toolVersion: ToolVersionViewState) {
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val items = buildList {
        if (toolVersion.whatsNew != null) {
            add(DropdownItem(i18n.tr("What's new"), "whats-new"))
        }
        if (toolVersion.isInstalled) {
            add(DropdownItem(i18n.tr("Install one more instance"), "install-again", enabled = toolVersion.progress == null))
        }
    }

    Dropdown(
        items,
        onItemClick = { item ->
            if (item == "whats-new") {
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, GridMenuOpenToolVersion(toolVersion))
                navigator.navigate(Screen.NewWhatsNewInAvailableTool(toolVersion))
            } else if (item == "install-again") {
                val distribution = toolVersion.distributionId
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools, GridMenuInstallOtherDistribution(distribution))
                // As in the feed overload, the install is launched on the application manager and
                // the new object is called with that coroutine scope.
                applicationManager.launch { GridMenuInstallDistribution(applicationManager, distribution)(this) }
            }
        },
        enabled = items.isNotEmpty(),
        anchorIndication = MoreIconHoverIndication(),
        modifier = Modifier.testTag("Tool version dropdown")
    ) {
        MoreIcon(i18n.tr("Actions"))
    }
}

// Accessors behind the state delegates of the grid and its items.
private fun readModelState(stateDelegate: State<ModelJson>): ModelJson =
    stateDelegate.value

/**
 * Returns the raw number inside the Dp, so 24.dp reads back as 24f.
 */
private fun readActionWidth(actionWidthDelegate: MutableState<Dp>): Float =
    actionWidthDelegate.value.value

private fun writeActionWidth(actionWidthDelegate: MutableState<Dp>, value: Float) {
    // Wraps the float back into Dp, so writing 24f stores 24.dp; a read after a write returns the
    // same number.
    actionWidthDelegate.value = value.dp
}

/**
 * Same Dp-to-float conversion as the first width accessors, applied to a second width state.
 */
private fun readActionWidthSecond(actionWidthDelegate: MutableState<Dp>): Float =
    actionWidthDelegate.value.value

private fun writeActionWidthSecond(actionWidthDelegate: MutableState<Dp>, value: Float) {
    actionWidthDelegate.value = value.dp
}

/**
 * The two Boolean accessor sets that follow are identical and differ only in which delegate the
 * caller passes in.
 */
private fun readAlreadyInstalledJw(alreadyInstalledDelegate: MutableState<Boolean>): Boolean =
    alreadyInstalledDelegate.value

private fun readHoveredJw(hoveredStateDelegate: MutableState<Boolean>): Boolean =
    hoveredStateDelegate.value

private fun writeHoveredJw(hoveredStateDelegate: MutableState<Boolean>, value: Boolean) {
    hoveredStateDelegate.value = value
}

private fun readAlreadyInstalledDz(alreadyInstalledDelegate: MutableState<Boolean>): Boolean =
    alreadyInstalledDelegate.value

private fun readHoveredDz(hoveredStateDelegate: MutableState<Boolean>): Boolean =
    hoveredStateDelegate.value

private fun writeHoveredDz(hoveredStateDelegate: MutableState<Boolean>, value: Boolean) {
    hoveredStateDelegate.value = value
}
