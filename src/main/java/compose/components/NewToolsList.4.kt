/*
 * Builds a header row with the caller's content first, then a count and a sparkle marker, each
 * shown according to its own flags through FastFadeInOut.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.FastFadeInOut
import compose.jewel.TooltipArea
import jewel.unit

@Composable
private fun ColumnHeader(
    count: Int,
    displayIndicators: Boolean,
    modifier: Modifier = Modifier,
    new: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The translator is captured here so the tooltip label below is looked up in the current
    // language.
    val i18n = LocalI18n.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        // The count's visibility follows displayIndicators alone, whatever new is.
        FastFadeInOut(displayIndicators) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Keeps the count from touching the header content.
                Spacer(Modifier.width(0.75.unit))
                Text(count.toString())
            }
        }
        // The sparkle needs both flags, so with new false it stays hidden even while the count
        // shows.
        FastFadeInOut(displayIndicators && new) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Spacer(Modifier.width(1.unit))
                // Hovering the sparkle shows the translated text.
                TooltipArea(i18n.tr("New tools launched")) {
                    androidx.compose.material.Text(text = "✨" )
                }
            }
        }
    }
}
