/*
 * Waits the given milliseconds, then passes the earlier value and the field's current text to the
 * callback.
 */
package jewel

import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

internal suspend fun inputFireEventDelayed(
    onInputEventDelay: Long,
    fireOnInputEvent: (oldValue: String, value: String) -> Unit,
    value: String,
    textFieldValue: TextFieldValue,
) {
    delay(onInputEventDelay)
    fireOnInputEvent(value, textFieldValue.text)
}
