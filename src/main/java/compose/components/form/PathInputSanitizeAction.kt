/*
 * Zero-argument callable that runs the current sanitized path through onValueChange and writes the
 * result into the text field state, keeping its other fields.
 */
package compose.components.form

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class PathInputSanitizeAction(
    private val onValueChange: (String) -> String,
    private val sanitizedPathState: State<String>,
    private val pathState: MutableState<TextFieldValue>
) : Function0<Unit> {
    override fun invoke() {
        // A 12-character result, for example, leaves the cursor at offset 12 with nothing
        // selected.
        val sanitizedPath =
            onValueChange(sanitizedPathState.value)
        // replace the text and put the cursor at its end
        pathState.value = pathState.value.copy(
            text = sanitizedPath,
            selection = TextRange(sanitizedPath.length)
        )
    }
}
