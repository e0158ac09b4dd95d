/*
 * Renders a demo row with a text input, a button that shows a snackbar, and a text-only checkbox.
 * The caller owns both MutableState values, so the typed text and the checkbox state persist
 * across recompositions and are read when the button is clicked. Each click launches a coroutine
 * in the supplied scope to build and show the snackbar.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.manager.SnackbarManager
import compose.components.layout.VerticalZebraScope
import jewel.Button
import jewel.Checkbox
import jewel.Input
import jewel.getUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KitchenSinkRowContent(
  private val snackbarText: MutableState<TextFieldValue>,
  private val defaultText: String,
  private val textOnlyChecked: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val snackbarManager: SnackbarManager,
) {
  @Composable
  operator fun invoke(zebra: VerticalZebraScope) {
    Input(
      value = snackbarText.value,
      onValueChange = { snackbarText.value = it },
      placeholder = defaultText,
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
      Button(
        "Open snackbar",
        onClick = {
          scope.launch {
            // Fall back to the default text when the input is empty
            val text = snackbarText.value.text.ifEmpty { defaultText }
            // The text and the textOnly flag are read at click time, so the latest input and
            // checkbox state are used. For example, an empty input shows defaultText.
            snackbarManager.showSnackbar(
              snackbarManager.test(
                body = text,
                textOnly = textOnlyChecked.value,
              )
            )
          }
        },
        isDefault = true,
      )

      // Leaves one layout unit of space between the button and the checkbox.
      Spacer(Modifier.width(getUnit(1)))

      Checkbox(
        label = "text-only",
        checked = textOnlyChecked.value,
        onCheckedChange = { textOnlyChecked.value = !textOnlyChecked.value },
      )
    }
  }
}
