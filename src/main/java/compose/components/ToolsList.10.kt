/*
 * Lays out a header row that puts caller content first, then two indicators that fade in and out,
 * each wrapped in its own fade so they appear and disappear independently.
 */
package compose.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.FastFadeInOut
import compose.jewel.TooltipArea
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.unit

// Header row: the given content, then a fading count indicator and, for new tools, a fading tooltip marker.
@Composable
private fun ColumnHeader(count: Int, displayIndicators: Boolean, modifier: Modifier = Modifier, new: Boolean = false, content: @Composable () -> Unit,) {
    // The translator comes from the composition local, so the tooltip text follows whatever
    // LocalI18n provides at this point in the tree.
    val i18n = LocalI18n.current

    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        content()
        FastFadeInOut(visible = displayIndicators) {
            Row (verticalAlignment = Alignment.Top) {
                // The spacer sits inside the fade, so the gap vanishes along with the count.
                Spacer(Modifier.width(0.75.unit))
                // Zero is still shown, as "0".
                Text(count.toString())
            }
        }
        // Both flags are required, so with displayIndicators false the marker stays hidden even
        // when new is true.
        FastFadeInOut(visible = displayIndicators && new) {
            Row (verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(1.unit))
                TooltipArea(i18n.tr("New tools launched")) {
                    NewLabel()
                }
            }
        }
    }
}
