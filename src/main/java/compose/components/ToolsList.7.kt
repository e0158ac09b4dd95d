/*
 * Renders one not-installed tool as a list row, filling its icon, vendor, description, install
 * button and menu from the remote entry's feed item. Freshness is read from the collected storage
 * state and shows a "new" marker. While a fresh tool is on screen, a position listener records it
 * as revealed in storage. Clicking the row logs a usage event and then navigates to the tool's own
 * screen.
 */
package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen


/**
 * parentToggling and a true freshness upgrade check together decide whether the reveal listener is
 * attached; suppressOnboarding hides the callout over the icon; onToolInstalling is passed on to
 * the install button.
 */
@Composable
fun AvailableTool(
    entry: ApplicationManagerModelRemoteEntryModel,
    parentToggling: Boolean,
    suppressOnboarding: Boolean,
    onToolInstalling: () -> Unit,
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val i18n = LocalI18n.current
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density
    // Collecting as state recomposes this row on each storage emission, so freshness is recomputed
    // from the latest stored value.
    val storage by storageManager.storage.collectAsState()
    val freshnessOnUi =
        storage.getFreshnessPeriodFor(entry.feedItem.applicationType, entry.feedItem.launched?.date)
    // The tool counts as fresh only when it has no installed builds and the stored period reports
    // fresh; a null period makes it not fresh.
    val isFresh = entry.installedBuilds.isEmpty() && freshnessOnUi?.isFresh == true
    val feedItem = entry.feedItem
    val toolTitle = feedItem.name
    val vendorName = translateVendor(feedItem.vendor)
    Tool(
        title = toolTitle,
        modifier = if (isFresh && !parentToggling && freshnessOnUi.canBeUpgradedTo(Freshness.Revealed) == true) {
            // The listener is attached only for a fresh tool, outside a parent toggle, whose
            // freshness can still be upgraded to Revealed; every other case gets the plain
            // Modifier.
            Modifier.onGloballyPositioned { coordinates ->
                // Marks the tool as revealed once its center lies within the visible range.
                val itemCenter = (coordinates.size.center.y / density)
                // Example: viewport 500 and an item 80 px tall at density 2 give a center of 20,
                // so the band runs from 180 to 680, and a window y of 400 px (200) falls inside
                // it.
                val visibilityThreshold1 = 700 - viewportHeight - itemCenter
                val visibilityThreshold2 = 700 - itemCenter
                // Window y is divided by density, so the threshold bounds are compared in dp-like
                // units.
                val currentPosition = (coordinates.positionInWindow().y) / density
                if (currentPosition > visibilityThreshold1
                    && currentPosition < visibilityThreshold2
                    && isFresh
                ) {
                    storageManager.setToolFreshness(
                        feedItem.applicationType,
                        feedItem.launched?.date,
                        Freshness.Revealed
                    )
                }
            }
        } else {
            Modifier
        },
        icon = {
            Box {
                ToolIcon(
                    icon = feedItem.icon,
                    size = it,
                    toolName = toolTitle
                )
                // The onboarding callout is layered over the icon in the same Box unless the
                // caller suppresses it.
                if (!suppressOnboarding) {
                    AvailableToolsCallout()
                }
            }
        },
        titleDescription = vendorName,
        isNew = isFresh,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                // The builder block fills the event's action, generator and source, and withTool
                // attaches the feed item, before navigation happens.
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                source = FusEnums.UISource.TOOL_TAB
                withTool(feedItem)
            }
            navigator.navigate(
                screen = Screen.AvailableTool(
                    feedItem.applicationType,
                    toolTitle
                )
            )
        },
        description = { SecondaryText(i18n.tr(entry.feedItem.description)) },
        action = {
            TooltipArea(
                i18n.tr(
                    "Install the latest stable version {{version}} ({{build}})",
                    "version" to entry.feedItem.version,
                    "build" to entry.feedItem.build.value
                )
            ) {
                // The install button sits inside a tooltip that names the latest stable version
                // and build number.
                AvailableToolInstallContent(
                    i18n = i18n,
                    entry = entry,
                    statisticsManager = statisticsManager,
                    appManager = applicationManager,
                    onToolInstalling = onToolInstalling
                )
            }
            Spacer(Modifier.width(0.5.unit))
            AvailableToolMenu(entry = entry)
        },
    )
}
