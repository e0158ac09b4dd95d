/*
 * Renders a text input in a column, with a readout of its current value below it. The typed text
 * lives in remembered state. Each keystroke's onInput callback writes that state, which recomposes
 * both the input and the readout.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.components.decorations.SecondaryText

import jewel.Input
import jewel.unit

internal object KitchenSinkColumnContent : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        // Remembered so the typed text survives recomposition; it starts as an empty string.
        var text by remember { mutableStateOf("") }
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
            Input(
              text,
              onInput = { text = it },
              label = "Input: onInput",
              hint = "Value change is reporting on every keystroke"
            )
            Spacer(Modifier.height(0.75.unit))
            // An empty value is shown as "n/a", for example before anything is typed.
            SecondaryText(text = "value: ${text.ifEmpty { "n/a" }}")
        }
    }
}
