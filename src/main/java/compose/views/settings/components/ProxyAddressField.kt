/*
 * Renders the proxy host and port inputs side by side as one form field. Both values are read from
 * settings.value, so Compose redraws the field whenever that state changes. The field never writes
 * settings itself: each edit goes to a handler built on the settings manager, ProxyHostChanged for
 * the host and ProxyPortChanged for the port.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import jewel.Input
import name.kropp.kotlinx.gettext.I18n

internal class ProxyAddressField(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope) {
        // The weights add up to 1.0, so the host takes three quarters of the row, the spacer one
        // twentieth and the port one fifth.
        Field(
            input = {
                Input(
                    value = settings.value.proxy.host,
                    modifier = Modifier.weight(0.75f),
                    onValueChange = ProxyHostChanged(settingsManager),
                    label = i18n.tr("Address")
                )

                Spacer(Modifier.weight(0.05f))

                // A port of 0 means no port is set, so the field stays empty.
                Input(
                    value = if (settings.value.proxy.port == 0) "" else settings.value.proxy.port.toString(),
                    modifier = Modifier.weight(0.2f),
                    onValueChange = ProxyPortChanged(settingsManager),
                    label = i18n.tr("Port")
                )
            },
        )
    }
}
