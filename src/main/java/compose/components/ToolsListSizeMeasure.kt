/*
 * A layout callback that stores the element's rounded vertical offset within its parent and its
 * height divided by the integer part of density.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import kotlin.math.roundToInt

private class ToolsListSizeMeasure(
    val density: Float,
    val positionInList: MutableState<Int>,
    val height: MutableState<Int>
) :
    Function1<LayoutCoordinates, Unit> {
    override fun invoke(it: LayoutCoordinates) {
        positionInList.value = it.positionInParent().y.roundToInt()
        // Example: a height of 300 with density 2.75 is divided by 2, giving 150.
        height.value = it.size.div(density.toInt()).height
    }
}
