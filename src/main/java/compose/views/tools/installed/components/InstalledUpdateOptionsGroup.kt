/*
 * Draws the update-target choices from the settings view state as an indented radio group. The
 * picked item is sent to the view model, and the group does not store the pick itself.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState

import jewel.RadioButtonGroup
import jewel.RadioItem

import unnamed.WARNING_TEXT_COLOR

internal class InstalledUpdateOptionsGroup(
    private val settings: InstalledToolSettingsViewState,
    private val model: InstalledToolMetaViewModel
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        RadioButtonGroup(
            items = settings.updateToOptions.map {
                RadioItem(
                    text = it.text,
                    order = it.order,
                    description = it.description,
                    warningColor = if (it.warning) WARNING_TEXT_COLOR.current else null
                )
            },
            selected = settings.selectedUpdateToOption,
            modifier = Modifier.padding(start = 20.dp),
            onItemSelect = { model.onSelectedUpdateToOption(it) }
        )
    }
}
