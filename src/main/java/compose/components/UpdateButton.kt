/*
 * Wraps a default-styled, localized "Update" button in a tooltip area in two ways: one for a
 * remote feed item and one for an installed tool's update item. The feed-item variant remembers
 * the pointer's latest move position and uses it to place a cursor-anchored tooltip with no delay.
 * By default that tooltip shows the version and build, while the other variant uses default
 * tooltip settings and shows the display name.
 */
package compose.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.versionAndBuild
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import compose.jewel.TextTooltip

import jewel.Button

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun UpdateButton(
    feedItem: RemoteFeedItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit = { DefaultUpdateTooltip(feedItem) }
) {
    // Stays Offset.Zero until the first move event, so before any movement the tooltip gets no
    // vertical shift.
    var enterPointerOffset by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current
    // The pixel y is divided by density to get dp, then scaled by -1.2; for example, y = 50 px at
    // density 2 gives 25 dp, so the offset is -30 dp.
    TooltipArea(
        tooltip = tooltip,
        delayMillis = 0,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            // Shift the tooltip upwards relative to the last pointer position
            offset = DpOffset(x = 0.dp, y = (enterPointerOffset.y / density * -1.2).dp),
            alignment = Alignment.TopEnd,
        ),
        modifier = Modifier.onPointerEvent(PointerEventType.Move) {
            // Takes the position from the last change in the event.
            enterPointerOffset = it.changes.last().position
        }
    ) {
        // The caller's modifier is applied to the button, not to the tooltip area, which keeps its
        // own pointer modifier.
        Button(
            text = i18n.tr("Update"),
            onClick = onClick,
            modifier = modifier,
            isDefault = true
        )
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit = { TextTooltip(updateItem.displayName) }
) {
    val i18n = LocalI18n.current
    // Uses TooltipArea's default delay and placement, with no pointer tracking.
    TooltipArea(
        tooltip = tooltip
    ) {
        Button(
            text = i18n.tr("Update"),
            onClick = onClick,
            modifier = modifier,
            isDefault = true
        )
    }
}

@Composable
fun DefaultUpdateTooltip(feedItem: RemoteFeedItem) {
    TextTooltip(feedItem.versionAndBuild)
}
