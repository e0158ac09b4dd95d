/*
 * Shows contents.string2 in the dialog text style with the default color; a null string2 throws at
 * the !! assertion.
 */
package compose.components.snackbars

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Strings
import jewel.dialogText

@Composable
internal fun SnackbarContentText(contents: Strings) {
  val message = contents.string2
  Text(text = message!!, style = MaterialTheme.typography.dialogText)
}
