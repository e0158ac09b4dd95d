/*
 * Lays out the progress indicators from ProgressZebraContent in a horizontal zebra with a 2-unit
 * gap.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.layout.HorizontalZebra
import jewel.unit

/**
 * Horizontal zebra with gap 2 units
 */
internal object ProgressZebraComponent : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        // The content lambda's receiver is passed on as the HorizontalZebraScope that
        // ProgressZebraContent takes.
        HorizontalZebra(
            gap = 2.unit,
            content = { ProgressZebraContent(this) }
        )
    }
}
