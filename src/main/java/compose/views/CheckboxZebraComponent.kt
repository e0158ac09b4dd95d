/*
 * Shows two checkboxes side by side in a HorizontalZebra with a 2-unit gap. Both read the same
 * remembered Boolean, so the disabled one always shows the same checked value as the enabled one.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import compose.components.layout.HorizontalZebra
import jewel.Checkbox
import jewel.unit

/**
 * Horizontally placed checkboxes in 2 states
 */
internal object CheckboxZebraComponent : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        // Starts unchecked, and remember keeps the value across recompositions.
        val checkboxState = remember { mutableStateOf(false) }
        HorizontalZebra(2.unit) {
            // Keying remember on checkboxState reuses one callback object for as long as the state
            // object stays the same.
            Checkbox(
                text = "Checkbox",
                checked = checkboxState.value,
                onCheckedChange = remember(checkboxState) { CheckboxStateSetter(checkboxState) }
            )
            Checkbox(
                text = "Checkbox disabled",
                checked = checkboxState.value,
                onCheckedChange = {},
                enabled = false
            )
        }
    }
}
