/*
 * Returns a layout callback that writes the window coordinates of the element's local origin into
 * the shared offset state each time it is called.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal fun ReorderableWindowOffsetListener(currentOffset: MutableState<Offset>) = { coordinates: LayoutCoordinates ->
    currentOffset.value = coordinates.localToWindow(Offset.Zero)
}
