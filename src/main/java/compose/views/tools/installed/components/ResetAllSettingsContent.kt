/*
 * Renders the default button that opens the reset-all-settings dialog by setting the shared dialog
 * state to true.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import name.kropp.kotlinx.gettext.I18n

class ResetAllSettingsContent(
    private val i18n: I18n,
    private val resetAllSettingsDialogState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The click lambda is remembered per state object, so recompositions reuse the same
        // handler.
        jewel.Button(
            text = i18n.tr("Reset all settings…"),
            onClick = remember(resetAllSettingsDialogState) { { resetAllSettingsDialogState.value = true } },
            isDefault = true,
        )
    }
}
