/*
 * Builds a graphics-layer block that draws the item at 0.8 alpha with a shadow, scaled to 85
 * percent and rotated by the current angle. The item is shifted so it follows the drag offset.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal fun ReorderableGraphicsLayerBlock(
    state: DragInfo,
    transformFractionX: Float,
    transformFractionY: Float,
    currentOffset: MutableState<Offset>,
    rotationAngle: State<Float>,
): (GraphicsLayerScope) -> Unit {
    return { graphicsLayer ->
        graphicsLayer.alpha = 0.8f
        graphicsLayer.shadowElevation = 6f
        // The translation is the drag offset minus the item's own offset, and both are read each
        // time the block runs. For example, a drag at (120, 40) with the item at (100, 30) shifts
        // it by (20, 10).
        graphicsLayer.translationX = state.draggableOffset.x - currentOffset.value.x
        graphicsLayer.translationY = state.draggableOffset.y - currentOffset.value.y
        // The two fractions set the pivot for both the rotation and the 85 percent scale.
        graphicsLayer.transformOrigin = TransformOrigin(transformFractionX, transformFractionY)
        graphicsLayer.rotationZ = rotationAngle.value
        graphicsLayer.scaleX = 0.85f
        graphicsLayer.scaleY = 0.85f
    }
}
