/*
 * Drag-to-reorder for lists. Reorderable owns one DragInfo and provides it, with a stop callback,
 * to its content. Each DragTarget records its window position and size, and passes handlers built
 * from them to the drag gesture detector, which update that shared DragInfo. On drag end or
 * cancel, stopDragging reports fromIndex and toIndex through onMove and resets the state. While a
 * drag is active, Reorderable draws a floating copy of the dragged content over the list.
 */
package compose.components.dragAndDrop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize

/** The drag in progress inside the nearest Reorderable. */
val LocalDragInfo: ProvidableCompositionLocal<DragInfo> = compositionLocalOf(defaultFactory = LocalDragInfoDefault)

/** The drag target around a DragHandle, if any. */
val LocalDragTargetInfo: ProvidableCompositionLocal<DragTargetInfo?> = compositionLocalOf(defaultFactory = DefaultDragTargetInfoProvider)

/**
 * Static, with a no-op default, so a DragTarget outside any Reorderable still gets a callable stop
 * callback.
 */
private val LocalStopDragging = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Ends a drag: reports the move when the item was dropped on another place, then clears the state.
 */
internal fun DragInfo.stopDragging(onMove: (from: Int, to: Int) -> Unit) {
    // A move is reported only when both indices are set (not −1) and differ, so dropping item 2
    // back on 2 reports nothing. The fields below return to their idle values.
    if (fromIndex >= 0 && toIndex >= 0 && fromIndex != toIndex) onMove(fromIndex, toIndex)
    isDragging = false
    draggable = null
    direction = DragDirection.None
    delta = 0f
    fromIndex = -1
    toIndex = -1
}

/**
 * A list whose DragTargets can be dragged onto its DropTargets. While dragging, a tilted, shrunk,
 * translucent copy of the item follows the pointer; on release onMove(from, to) is called.
 */
@Composable
fun Reorderable(onMove: (from: Int, to: Int) -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val state = remember { DragInfo() }
    val currentOnMove = rememberUpdatedState(onMove)
    // Built once per DragInfo, but it reads onMove through rememberUpdatedState, so a new lambda
    // from the caller is used without rebuilding the callback.
    val stopDragging = remember(state) { { state.stopDragging { from, to -> currentOnMove.value(from, to) } } }
    // Window offset of the Reorderable box, kept current by the listener and read by the
    // graphics-layer block of the floating copy.
    val currentOffset = remember { mutableStateOf(Offset.Zero) }
    CompositionLocalProvider(LocalDragInfo provides state, LocalStopDragging provides stopDragging) {
        Box(modifier.onGloballyPositioned(ReorderableWindowOffsetListener(currentOffset))) {
            content()
            // Copied into a local so it can be called after the null check.
            val draggable = state.draggable
            if (state.isDragging && draggable != null) {
                // The tilt follows the drag direction, −3 upward, 3 downward and 0 when still, and
                // is animated when the direction changes.
                val rotation = animateFloatAsState(
                    when (state.direction) {
                        DragDirection.Up -> -3f
                        DragDirection.Down -> 3f
                        DragDirection.None -> 0f
                    }
                )
                val size = state.draggableSize
                // Pointer position as a fraction of the item's size. For example, 40 px into a 200
                // px wide item gives 0.2. A zero size falls back to the centre, 0.5, instead of
                // dividing by zero.
                val fractionX = if (size.width > 0) state.pointerOffset.x / size.width else 0.5f
                val fractionY = if (size.height > 0) state.pointerOffset.y / size.height else 0.5f
                // The floating copy keeps the dragged item's pixel size, converted to dp.
                val dpSize = with(LocalDensity.current) { size.width.toDp() to size.height.toDp() }
                // Drawn after content inside the same Box, so it lies on top of the list.
                Box(
                    Modifier.size(dpSize.first, dpSize.second)
                        .graphicsLayer(ReorderableGraphicsLayerBlock(state, fractionX, fractionY, currentOffset, rotation))
                ) { draggable() }
            }
        }
    }
}

/**
 * An item that can be dragged (from its DragHandle, when it has one). content gets true while it is
 * the item being dragged.
 */
@Composable
fun DragTarget(index: Int, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable (isCurrentDragTarget: Boolean) -> Unit) {
    val state = LocalDragInfo.current
    val stopDragging = LocalStopDragging.current
    // Provided to the content so a DragHandle inside it can find its target.
    val dragTargetInfo = remember { DragTargetInfo() }
    val currentOffset = remember { mutableStateOf(Offset.Zero) }
    val currentSize = remember { mutableStateOf(IntSize.Zero) }
    val allowDrag = remember { mutableStateOf(false) }
    // The drag-start handler reads content through this, so it draws the latest content rather
    // than the one captured when the gesture detector started.
    val currentContent = rememberUpdatedState(content)
    CompositionLocalProvider(LocalDragTargetInfo provides dragTargetInfo) {
        Box(
            modifier.onGloballyPositioned {
                // Position and size are refreshed on every layout and passed to the drag-start
                // handler.
                currentOffset.value = it.localToWindow(Offset.Zero)
                currentSize.value = it.size
            }.let {
                // A disabled target gets no gesture detector. The detector restarts when index or
                // the DragInfo changes.
                if (!enabled) it else it.pointerInput(index, state) {
                    detectDragGestures(
                        onDragStart = DragTargetPointerHandler(dragTargetInfo, state, index, currentOffset, allowDrag, { currentContent.value(it) }, currentSize),
                        onDragEnd = DragTargetStopHandler(stopDragging, allowDrag),
                        onDragCancel = DragTargetStopAlternateHandler(stopDragging, allowDrag),
                        onDrag = DragTargetDragChangeHandler(state, allowDrag),
                    )
                }
            }
        ) {
            // true only for the target whose index started the current drag.
            content(state.isDragging && state.fromIndex == index)
        }
    }
}
