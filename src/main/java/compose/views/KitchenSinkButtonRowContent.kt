/*
 * Draws one default button in a row, with clicks going to the no-op KitchenSinkButtonOnClick
 * handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import jewel.Button

internal object KitchenSinkButtonRowContent : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        Button(
          text = "Button default",
          onClick = KitchenSinkButtonOnClick
        )
    }
}
