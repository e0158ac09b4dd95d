package components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The modifier is applied to the inner row only, so padding or sizing never shifts the delimiter
 * above it.
 */
internal class ViewFooterBody(
    private val modifier: Modifier,
    private val content: @Composable () -> Unit
) {
    /**
     * Implementation of the main footer body composable.
     *
     * Layout structure:
     * ```
     * ┌─ Column ───────────────────────────────┐
     * │  ┌─ Delimiter ─────────────────────┐   │
     * │  │  Visual separator               │   │
     * │  └─────────────────────────────────┘   │
     * │  ┌─ Row ───────────────────────────┐   │
     * │  │  Footer content                 │   │
     * │  └─────────────────────────────────┘   │
     * └────────────────────────────────────────┘
     * ```
     *
     * Alignment:
     *
     * - Outer column is top-aligned and start-aligned
     *
     * - Inner row is top-aligned and start-aligned
     *
     * - Content stacks horizontally with default spacing
     *
     * Visual structure:
     * The footer is visually separated from the content area above
     * by a delimiter line. This creates a clear boundary between
     * the main content and the auxiliary controls.
     *
     * @see ViewDelimiter for the separator implementation
     */
    @Composable
    operator fun invoke() {
        // Top and start arrangement keep the delimiter first and the row directly beneath it.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Zero padding lets the separator span the full column width with no inset.
            ViewDelimiter(PaddingValues(0.dp))
            // Content is wrapped in a lambda because the parameter is stored in the class and
            // invoked on each recomposition.
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                content = { content() },
            )
        }
    }
}
