package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue

object ToolFilterStateFactory2 : () -> MutableState<TextFieldValue> {
    /**
     * Each call returns a fresh state holding an empty value, so callers never share filter text.
     */
    override fun invoke(): MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
}
