/*
 * Renders a translated link button whose click opens the operating system's proxy settings.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import compose.components.LinkButton
import name.kropp.kotlinx.gettext.I18n

internal class SystemProxyLinkField(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
) {
    @Composable
    operator fun invoke(fieldScope: RowScope) {
        LinkButton(
            text = i18n.tr("Configure system proxy settings…"),
            onClick = OpenSystemProxySettings(osIntegration),
        )
    }
}
