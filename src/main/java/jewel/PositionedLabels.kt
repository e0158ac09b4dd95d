/*
 * Shows a label padded one unit at its start, with that padding applied inside the caller's
 * modifier.
 */
package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object PositionedLabels {
    @Composable
    fun right(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
        Label(text, modifier = modifier.padding(start = 1.unit), enabled = enabled)
    }
}
