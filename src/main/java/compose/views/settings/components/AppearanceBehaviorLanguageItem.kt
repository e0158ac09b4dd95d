/*
 * Renders one UI language entry as a composable that receives a row scope and a selected flag.
 * When selected it shows only the language title. Otherwise it shows the title in a row at least
 * 200 dp wide, followed by a secondary translated "community" label for community languages.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.UILanguage
import compose.components.decorations.SecondaryText
import jewel.getUnit
import name.kropp.kotlinx.gettext.I18n

internal class AppearanceBehaviorLanguageItem(private val language: UILanguage, private val i18n: I18n) : @Composable (RowScope, Boolean) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope, selected: Boolean) {
        if (selected) {
            Text(language.title)
        } else {
            Row(modifier = Modifier.widthIn(min = 200.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Both texts align by baseline so the label sits on the title's text line, and
                // weight(1f) lets the title take the free width, pushing the label to the row's
                // end.
                Text(language.title, modifier = Modifier.alignByBaseline().weight(1f))
                if (language.isCommunity) {
                    Spacer(modifier = Modifier.width(2.getUnit()))
                    SecondaryText(i18n.tr("community"), modifier = Modifier.alignByBaseline())
                }
            }
        }
    }

}
