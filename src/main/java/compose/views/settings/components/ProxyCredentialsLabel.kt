/*
 * Draws the translated "Proxy credentials" caption as row content; the RowScope receiver fits the
 * row slot but is not used.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

internal class ProxyCredentialsLabel(
    private val i18n: I18n
) : @Composable (RowScope) -> Unit {

    @Composable
    override operator fun invoke(scope: RowScope) {
        Label(i18n.tr("Proxy credentials"))
    }
}
