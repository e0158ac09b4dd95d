/*
 * Renders the renderer choice as a dropdown listing each entry of GraphicsApi.AVAILABLE by name,
 * preselected from the current settings, followed by a small "Debug" tag in the warning color.
 */
package compose.views.settings.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.datamodel.SelfSettings
import jewel.DropdownItem
import jewel.Select
import jewel.unit
import unnamed.WARNING_TEXT_COLOR

class InternalSection2_1(val settingsDelegate: State<SelfSettings>, val settingsManager: SettingsManager) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // The selected value is read from settingsDelegate, so the dropdown follows that State
        // when it changes; choosing an item goes to a GraphicsApiHandler built on settingsManager.
        Select(
            GraphicsApi.AVAILABLE.map { DropdownItem(it.name, it) },
            settingsDelegate.value.internal.graphicsApi,
            GraphicsApiHandler(settingsManager),
        )
        // absoluteOffset shifts the tag right by 0.35 units and up by 0.25 units from its laid-out
        // place, and it moves the same way in right-to-left layouts.
        Text(
            text = "Debug",
            color = WARNING_TEXT_COLOR.current,
            style = MaterialTheme.typography.overline,
            modifier = Modifier.absoluteOffset(x = 0.35.unit, y = (-0.25).unit)
        )
    }
}
