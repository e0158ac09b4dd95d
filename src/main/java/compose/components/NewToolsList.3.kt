/*
 * Renders one row of the available-tools list by feeding a tool's view state into the shared Tool
 * layout, filling its icon, vendor subtitle, description and action slots. Clicking the row logs a
 * usage counter and then navigates to the tool's detail screen. The action slot holds an install
 * button under a version tooltip, plus a menu. For a fresh tool shown while the parent is not
 * toggling, a position callback marks the tool as revealed once its center falls inside a band of
 * the window derived from the viewport height.
 */
package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalToolManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen


@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    parentToggling: Boolean,
    suppressOnboarding: Boolean,
    onToolInstalling: () -> Unit
) {
    val navigator = LocalNavigator.current
    val statsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val toolManager = LocalToolManager.current
    val settingsManager = LocalSettingsManager.current
    val appManager = LocalApplicationManager.current
    // Compared below against window positions divided by density, so both sides are in
    // density-independent units.
    val viewportHeight = LocalViewportSize.current.height
    val storageManager = LocalStorageManager.current
    val density = LocalDensity.current.density
    Tool(availableTool.name,
        modifier = if (availableTool.isFresh && !parentToggling) {
            // Keyed on density, viewport height and the tool state, so the callback is rebuilt
            // only when one of them changes, while onGloballyPositioned still runs it after each
            // layout position change such as a scroll.
            Modifier.onGloballyPositioned(remember(density, viewportHeight, availableTool) {
                { it: LayoutCoordinates ->
                    val tooltipHeight = 700
                    // Example: viewport 500, item 100 px tall at density 2 gives a center of 50 /
                    // 2 = 25, so top = 700 - 500 - 25 = 175 and bottom = 700 - 25 = 675.
                    val topVisibilityPoint = tooltipHeight - viewportHeight - it.size.center.y / density
                    val bottomVisibilityPoint = tooltipHeight - it.size.center.y / density
                    val itemY = it.positionInWindow().y / density
                    // Both bounds are strict, so with the example numbers an itemY of exactly 175
                    // or 675 does not count.
                    if (itemY > topVisibilityPoint && itemY < bottomVisibilityPoint) {
                        // This can run on every positioning pass while the item stays inside the
                        // band.
                        storageManager.setToolFreshness(availableTool.toolId, null, Freshness.Revealed)
                    }
                }
            })
        } else {
            // Not fresh, or the parent is toggling: no visibility tracking at all.
            Modifier
        },
        icon = {
            Box(contentAlignment = Alignment.TopStart) {
                ToolIcon(availableTool.icon, it, availableTool.name)
                // Drawn in the same Box after the icon, so the callout overlays the icon's
                // top-start corner.
                if (!suppressOnboarding) AvailableToolsCallout()
            }
        },
        titleDescription = availableTool.vendor?.let {
            // A null vendor leaves titleDescription null.
            i18n.tr("by {{vendor}}", "vendor" to it)
        },
        isNew = availableTool.isFresh,
        onClick = {
            statsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                source = FusEnums.UISource.TOOL_TAB
            }
            navigator.navigate(
                Screen.NewAvailableTool(
                    toolId = availableTool.toolId,
                    toolName = availableTool.name
                )
            )
        },
        description = {
            SecondaryText(availableTool.description)
        },
        action = {
            TooltipArea(
                i18n.tr("Install the latest stable version {{version}} ({{build}})",
                    "version" to availableTool.stableVersionName, "build" to availableTool.latestBuildNumber.toString())
            ) {
                // The managers and i18n read from composition locals at the top are passed in, and
                // onToolInstalling is forwarded unchanged.
                AvailableToolInstallButton(i18n =i18n, statsManager = statsManager, settingsManager = settingsManager,
                    toolManager = toolManager, appManager = appManager, availableTool = availableTool, onToolInstalling = onToolInstalling)
            }
            Spacer(modifier = Modifier.width(0.5.unit))
            AvailableToolMenu(availableTool)
        })
}
