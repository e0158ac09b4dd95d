/*
 * Builds a titled section whose expanded state belongs to the caller: expanded is read here, and
 * onClick is the only way a title click reaches the caller, since nothing here stores the state.
 * Content lambdas receive a CollapsibleColumnScope, which delegates to the real ColumnScope and
 * adds ensureVisible. That call asks the outer column, which carries a BringIntoViewRequester, to
 * be scrolled into view, using a remembered coroutine scope.
 */
package compose.components.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import jewel.Icon
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR
import jewel.icons.Icon as Icons
import jewel.icons.icon.Expand

/** Content of a CollapsibleColumn; ensureVisible(true) scrolls the section into view. */
interface CollapsibleColumnScope : ColumnScope {
    fun ensureVisible(visible: Boolean = true)
}

/**
 * Delegating every ColumnScope member to the real scope lets content keep using weight and align
 * as in a plain Column.
 */
@OptIn(ExperimentalFoundationApi::class)
private class CollapsibleColumnScopeImpl(
    scope: ColumnScope,
    private val requester: BringIntoViewRequester,
    private val coroutineScope: CoroutineScope,
) : CollapsibleColumnScope, ColumnScope by scope {
    /**
     * Does nothing when visible is false, so callers can pass a condition directly.
     */
    override fun ensureVisible(visible: Boolean) {
        // bringIntoView suspends, so it is launched in the composition's coroutine scope, which is
        // cancelled when the section leaves composition.
        if (visible) coroutineScope.launch { requester.bringIntoView() }
    }
}

/**
 * A titled section. A collapsible one shows an arrow and calls onClick on a title click; its body,
 * reorderable part and content show only while expanded.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CollapsibleColumn(
    title: String,
    onClick: () -> Unit = {},
    expanded: Boolean = true,
    titleToolbar: @Composable RowScope.() -> Unit = {},
    collapsible: Boolean = true,
    body: @Composable CollapsibleColumnScope.() -> Unit = {},
    reorderable: @Composable CollapsibleColumnScope.() -> Unit = {},
    modifier: Modifier = Modifier,
    content: @Composable CollapsibleColumnScope.() -> Unit = {},
) {
    // Remembered so the same requester stays attached to the column across recompositions.
    val requester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    Column(modifier.bringIntoViewRequester(requester)) {
        // Only a collapsible title is clickable; for a non-collapsible section, onClick is never
        // called.
        Row(
            Modifier.fillMaxWidth().let { if (collapsible) it.clickable(onClick = onClick) else it }
                .padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = SECONDARY_TEXT_COLOR.current, style = MaterialTheme.typography.body2)
            if (collapsible) {
                Spacer(Modifier.width(0.5.unit))
                // The arrow is rotated 90 degrees while expanded and left unrotated while
                // collapsed.
                Icon(Icons.Expand, null, 1.5.unit, modifier = Modifier.rotate(if (expanded) 90f else 0f))
            }
            Spacer(Modifier.weight(1f))
            titleToolbar()
        }
        // A non-collapsible section always shows its content; for example, collapsible=false with
        // expanded=false still shows it.
        val shown = expanded || !collapsible
        AccordionSwitch(expanded = shown, expandedContent = {
            Column {
                // Created for each composition of the expanded part and wraps this inner Column's
                // scope, so weight and alignment in the lambdas apply to this column.
                val scope = CollapsibleColumnScopeImpl(this, requester, coroutineScope)
                // The body (e.g. a section's links) lines up with the title.
                Box(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)) { scope.body() }
                // Unlike body, reorderable and content get no horizontal padding, so they set
                // their own insets.
                scope.reorderable()
                scope.content()
            }
        })
    }
}
