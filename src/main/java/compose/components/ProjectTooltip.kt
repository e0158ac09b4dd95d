/*
 * Shows the hint as a tooltip, pairing it with the add-to-favorites hotkey when current is true
 * and showing plain text otherwise.
 */
package compose.components

import androidx.compose.runtime.Composable
import compose.jewel.HotkeyTooltip
import compose.jewel.TextTooltip
import compose.navigation.ProjectAddToFavorites

internal class ProjectTooltip(private val current: Boolean, private val hint: String) {

    @Composable
    operator fun invoke() {
        if (current) {
            HotkeyTooltip(hint, ProjectAddToFavorites)
        } else {
            TextTooltip(hint)
        }
    }
}
