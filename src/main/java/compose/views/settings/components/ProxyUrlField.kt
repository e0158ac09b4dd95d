/*
 * Shows the proxy configuration URL as a labeled text input that reads from the settings state and
 * writes edits back through ProxyUrlChanged.
 */
package compose.views.settings.components

import androidx.compose.runtime.State
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import jewel.Input
import name.kropp.kotlinx.gettext.I18n

internal class ProxyUrlField(
    private val i18n: I18n,
    private val settingsState: State<SelfSettings>,
    private val settingsManager: SettingsManager,
) {
    @Composable
    operator fun invoke(fieldScope: RowScope) {
        Input(
            value = settingsState.value.proxy.configurationUrl,
            onValueChanged = ProxyUrlChanged(
                settingsManager = settingsManager,
            ),
            label = i18n.tr("Configuration URL"),
        )
    }
}
