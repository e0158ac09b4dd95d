/*
 * Measures and places a tab row in one subcomposition pass. Every child of tabs is measured with
 * no minimum size. Children with layout id "badge" only push the next tab further right, and the
 * others get positions from left to right. Those positions go to the indicator, which is sized to
 * the whole row, and then to scrollableTabData during placement.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Lays the tabs out in one row, [edgePadding] at both ends and [tabDelimiter] between them, draws
 * the indicator over the row and lets [scrollableTabData] scroll the selected tab into view.
 */
internal fun SubcomposeMeasureScope.tabRowContent(
    constraints: Constraints,
    edgePadding: Dp,
    tabDelimiter: Dp,
    tabs: @Composable () -> Unit,
    selectedTabIndex: Int,
    indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    scrollableTabData: TabSwitchScrollableTabData,
    tabRowWidth: MutableState<Int>,
): MeasureResult {
    val padding = edgePadding.roundToPx()
    val gap = tabDelimiter.roundToPx()
    // Zero minimums let each tab take its own width; the row height is that of the tallest
    // non-badge child.
    val measured = subcompose("tabs", tabs).map { it.layoutId to it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
    val placeables = measured.filter { it.first != "badge" }.map { it.second }
    val height = placeables.maxOfOrNull { it.height } ?: 0
    val positions = mutableListOf<TabSwitchTabPosition>()
    var left = padding
    measured.forEach { (id, it) ->
        // A tab draws its own badge past its end; the "badge" copy after it only reserves that room.
        if (id == "badge") left += it.width
        else {
            positions += TabSwitchTabPosition(left.toDp(), it.width.toDp())
            left += it.width + gap
        }
    }
    // The trailing gap is removed and the end padding added. Example: padding 16, gap 8, tabs 50
    // and 70 give left values 16, 74 and 152, so the width is 152 − 8 + 16 = 160.
    val width = (left - if (placeables.isEmpty()) 0 else gap) + padding
    return layout(width, height) {
        // placeables and positions line up by index because both skip badges in the same order.
        placeables.forEachIndexed { i, placeable -> placeable.placeRelative(positions[i].left.roundToPx(), 0) }
        subcompose("indicator") { indicator(positions) }.forEach {
            it.measure(Constraints.fixed(width, height)).placeRelative(0, 0)
        }
        scrollableTabData.onLaidOut(this@tabRowContent, padding, positions, selectedTabIndex, tabRowWidth.value)
    }
}
