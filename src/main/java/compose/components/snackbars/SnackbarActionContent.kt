/*
 * Renders a snackbar's action buttons in a full-width row with bottom padding, built from the two
 * optional strings that Strings.split yields for the action label.
 */
package compose.components.snackbars

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Strings
import compose.components.layout.HorizontalZebra
import jewel.Button
import jewel.unit

@Composable
internal fun SnackbarActionContent(actionLabel: String, snackbarData: SnackbarData) {
  HorizontalZebra(1.unit, Modifier.padding(bottom = 1.25.unit).fillMaxWidth()) {
    val buttonTexts = Strings.split(actionLabel)
    buttonTexts.string1?.let {
      // The first text, when present, performs the snackbar action.
      Button(it, { snackbarData.performAction() }, comboButton = true)
    }
    buttonTexts.string2?.let {
      // The second text, when present, dismisses the snackbar instead.
      Button(it, { snackbarData.dismiss() }, cancelButton = true)
    }
  }
}
