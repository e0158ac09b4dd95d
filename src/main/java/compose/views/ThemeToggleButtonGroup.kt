/*
 * Shows a three-option theme selector in a row whose choice lives in local Compose state. The
 * group is given the current selection, and its onClick writes the clicked Theme back into that
 * state, which recomposes the group with the new choice.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.datamodel.Theme
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

object ThemeToggleButtonGroup {

    @Composable
    fun RowScope.Content() {
        // remember keeps the choice across recompositions; it starts at Theme.Light and resets
        // when this composable leaves composition.
        var selected by remember { mutableStateOf(Theme.Light) }
        ToggleButtonGroup(
            selectedOption = selected,
            items = listOf(
                ToggleButtonItem(value = Theme.Light, content = "Light"),
                ToggleButtonItem(value = Theme.System, content = "System"),
                ToggleButtonItem(value = Theme.Dark, content = "Dark")
            ),
            onClick = { selected = it }
        )
    }

}
