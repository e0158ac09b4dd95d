/*
 * Draws a single Label in the row with the "Renderer" text translated through i18n.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

class InternalSection2_2(val i18n: I18n) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        Label(i18n.tr("Renderer"))
    }
}
