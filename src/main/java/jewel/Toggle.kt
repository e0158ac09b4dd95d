/*
 * Draws a Material Switch whose checked thumb takes the theme's primary colour; toggles are
 * reported through setToggleState, which defaults to onChecked, so passing onChecked alone is
 * enough.
 */
package jewel

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An on/off switch. */
@Composable
fun Toggle(
    checked: Boolean,
    onChecked: (Boolean) -> Unit = {},
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    setToggleState: (Boolean) -> Unit = onChecked,
) {
    Switch(
        checked, setToggleState, modifier, enabled,
        colors = SwitchDefaults.colors(checkedThumbColor = MaterialTheme.colors.primary),
    )
}
