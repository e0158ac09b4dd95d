/*
 * Renders the proxy type choice as a radio group, with the current type selected and each
 * selection handed to ProxyTypeSelected built from the same settings manager.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType
import jewel.RadioButtonGroup
import jewel.RadioItem
import name.kropp.kotlinx.gettext.I18n

internal class ProxyTypeRadioGroupField(
    private val proxyType: ProxyType,
    private val proxyTypeDescriptions: Map<ProxyType, String>,
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
) {
    @Composable
    operator fun invoke(fieldScope: RowScope) {
        RadioButtonGroup(
            items = ProxyType.values()
                .filterNot { it == ProxyType.DISABLED }
                .map {
                    RadioItem(
                        label = proxyTypeDescriptions.getOrDefault(it, i18n.tr("Disabled")),
                        value = it,
                    )
                },
            selectedValue = proxyType,
            onSelect = ProxyTypeSelected(settingsManager),
        )
    }
}
