package compose.components.form

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Singleton no-op handler; any typed value is dropped unless applied elsewhere.
 */
object HotkeyInputOnValueChange : (TextFieldValue) -> Unit {
    // Value changes are intentionally ignored.
    override operator fun invoke(it: TextFieldValue) {}
}
