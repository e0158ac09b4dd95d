/*
 * Offers Column and Row wrappers with even spacing between children. Their content lambdas get
 * distinct scope types, so content written for them fits only these containers. Each scope
 * implementation simply delegates to the real ColumnScope or RowScope.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import jewel.unit

/** Children of a VerticalZebra: a column whose children stand `spacing` apart. */
interface VerticalZebraScope : ColumnScope

/** Children of a HorizontalZebra: a row whose children stand `gap` apart. */
interface HorizontalZebraScope : RowScope

/**
 * Delegation gives content the full ColumnScope, including weight and align.
 */
private class VerticalZebraScopeImpl(scope: ColumnScope) : VerticalZebraScope, ColumnScope by scope

/**
 * Same delegation for rows, giving RowScope members to HorizontalZebra content.
 */
private class HorizontalZebraScopeImpl(scope: RowScope) : HorizontalZebraScope, RowScope by scope

/**
 * spacing only supplies the default of step, and the column spaces its children by step. When both
 * are given, step wins.
 */
@Composable
fun VerticalZebra(
    spacing: Dp = 1.unit,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    step: Dp = spacing,
    content: @Composable VerticalZebraScope.() -> Unit,
) {
    Column(modifier, Arrangement.spacedBy(step), horizontalAlignment) { VerticalZebraScopeImpl(this).content() }
}

/**
 * The row spaces its children by height, which defaults to gap. For example, gap=1.unit with
 * height=2.unit gives 2-unit gaps.
 */
@Composable
fun HorizontalZebra(
    gap: Dp = 1.unit,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    height: Dp = gap,
    content: @Composable HorizontalZebraScope.() -> Unit,
) {
    Row(modifier, Arrangement.spacedBy(height), verticalAlignment) { HorizontalZebraScopeImpl(this).content() }
}
