/*
 * Renders a toggle that shows the given value, applies the supplied modifier, and passes each
 * change straight to the callback.
 */
package compose.components.form

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import jewel.Toggle

@Composable
private fun BooleanPreferenceToggle(
    value: Boolean,
    onChange: (Boolean) -> Unit,
    toggleModifier: Modifier
) {
    Toggle(checked = value, onChecked = onChange, modifier = toggleModifier)
}
