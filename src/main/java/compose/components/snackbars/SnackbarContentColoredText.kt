/*
 * Shows contents.string2 in the dialog text style, tinted with the current POPUP_TEXT_COLOR; a
 * null string2 throws at the !! assertion.
 */
package compose.components.snackbars

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Strings
import jewel.dialogText
import unnamed.POPUP_TEXT_COLOR

@Composable
internal fun SnackbarContentColoredText(contents: Strings) {
  val message = contents.string2
  Text(text = message!!, color = POPUP_TEXT_COLOR.current, style = MaterialTheme.typography.dialogText)
}
