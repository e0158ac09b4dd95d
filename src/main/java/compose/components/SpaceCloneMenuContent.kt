/*
 * Draws the translated "Clone" label, a small gap and an expand icon turned a quarter turn, all
 * inside the caller's RowScope. Because Content is an extension on RowScope, it can only be called
 * from within a Row, which places its three children side by side.
 */
package compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Expand
import name.kropp.kotlinx.gettext.I18n

/**
 * Space-specific menu content for the "Clone" entry with an expand arrow.
 */
internal class SpaceCloneMenuContent(private val i18n: I18n) {
    @Composable
    fun RowScope.Content() {
        Text(
            i18n.tr("Clone"),
            style = MaterialTheme.typography.body2
        )
        // The 0.55-unit gap separates the label from the arrow.
        Spacer(Modifier.size(0.55.unit))
        Icon(
            Icon.Expand,
            contentDescription = i18n.tr("Expand"),
            modifier = Modifier
                .rotate(90f)
                .size(1.125.unit)
        )
    }
}
