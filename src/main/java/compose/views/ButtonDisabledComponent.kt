/*
 * Renders one button with fixed text and enabled set to false in the caller's RowScope; its
 * onClick is an empty lambda.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

/**
 * Button in disabled state
 */
internal object ButtonDisabledComponent : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        Button(
            "Button text disabled",
            onClick = {},
            enabled = false
        )
    }
}
