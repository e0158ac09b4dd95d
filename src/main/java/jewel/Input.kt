/*
 * Two layers of one-line text input. The String-based wrapper keeps its own TextFieldValue,
 * reports each edit at once and reports onInput later. The TextFieldValue-based overload only lays
 * out the labels, the outlined field and the hint. The wrapper holds the text awaiting a report in
 * state: an effect keyed on that text runs inputFireEventDelayed with the configured delay and
 * clears it afterwards. Only while nothing is pending may the caller's value overwrite the field.
 */
package jewel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import unnamed.BORDER_COLOR
import unnamed.SECONDARY_TEXT_COLOR

/** How long typing must pause before Input reports onInput. */
val localOnInputEventDelay: ProvidableCompositionLocal<Long> = compositionLocalOf(defaultFactory = InputOnInputEventDelayDefault)

/**
 * A one-line text field. onValueChange (also onValueChanged) reports every keystroke; onInput
 * reports the text once typing has paused for localOnInputEventDelay. The label goes above the
 * field, the inline label before it, the hint below it; an error shows the field in the error
 * colour.
 */
@Composable
fun Input(
    value: String? = null,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit = {},
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    hint: String? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    inlineLabel: String? = null,
    onValueChanged: (String) -> Unit = onValueChange,
    onInput: (String) -> Unit = {},
    isErrorValue: Boolean = isError,
    showError: Boolean = isErrorValue,
    error: Boolean = showError,
    text: String = value ?: "",
    fieldLabel: String? = label,
) {
    // Holds cursor and selection along with the text. It is remembered once, so later changes of
    // text reach it only through the sync below.
    var field by remember { mutableStateOf(TextFieldValue(text)) }
    // Read at composition and captured by the effect when it starts.
    val delayMs = localOnInputEventDelay.current
    // Kept up to date, so a late report calls the newest onInput rather than the one current when
    // typing began.
    val fireOnInput by rememberUpdatedState(onInput)
    // Null means nothing is waiting to be reported.
    var typed by remember { mutableStateOf<String?>(null) }
    // The caller's value replaces the field's text only once the typed text has been reported:
    // a caller that learns of it through onInput still holds the old value until then.
    if (typed == null && field.text != text) field = field.copy(text = text)
    // A new typed value changes the key, which cancels the earlier run while it is still suspended
    // and starts a new one. Quick keystrokes "a", "ab", "abc" therefore leave only the run for
    // "abc" to reach its end.
    typed?.let { latest ->
        LaunchedEffect(latest) {
            inputFireEventDelayed(delayMs, { _, new -> fireOnInput(new) }, text, TextFieldValue(latest))
            // Reached only when the run was not cancelled; clearing the value lets the caller's
            // value sync into the field again.
            typed = null
        }
    }
    // Delegates to the TextFieldValue overload, passing the wrapper's own field state and the
    // resolved alias values.
    Input(field, modifier, {
        field = it
        // Compares with the caller's value, not the previous field text, so a cursor or selection
        // move reports nothing. If the caller holds "ab" and the user types "c" and then deletes
        // it, onValueChanged gets only "abc", but the pending text becomes "ab", so the later
        // report carries "ab".
        if (it.text != text) {
            onValueChanged(it.text)
            typed = it.text
        } else if (typed != null) typed = it.text
    }, enabled, readOnly, fieldLabel, placeholder, hint, error, visualTransformation, inlineLabel)
}

/**
 * Layout-only overload that holds no state: the caller owns the TextFieldValue and receives every
 * change, cursor moves included.
 */
@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit = {},
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    hint: String? = null,
    isErrorValue: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    inlineLabel: String? = null,
) {
    // The caller's modifier goes on the whole input, so that a weight or a baseline it names reaches
    // the row or column that holds it; the field fills the width the input is given.
    Column(modifier.width(IntrinsicSize.Min)) {
        if (label != null) {
            Label(label)
            Spacer(Modifier.width(0.5.unit))
        }
        // The inline label sits left of the field in the same row, centred vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (inlineLabel != null) {
                Label(inlineLabel)
                Spacer(Modifier.width(1.unit))
            }
            // weight(1f) gives the field whatever row width the inline label leaves free. The text
            // is single-line body1, merged over the surrounding style.
            OutlinedTextField(
                value, onValueChange, Modifier.weight(1f),
                enabled = enabled,
                readOnly = readOnly,
                textStyle = LocalTextStyle.current.merge(MaterialTheme.typography.body1),
                placeholder = placeholder?.let { p ->
                    { AnimatedVisibility(value.text.isEmpty(), enter = fadeIn(), exit = fadeOut()) {
                        // The placeholder fades out once the field has text and fades back in when
                        // the field is emptied.
                        InputPlaceholderText(p, MaterialTheme.typography.body1, rememberUpdatedState(SECONDARY_TEXT_COLOR.current))
                    } }
                },
                isError = isErrorValue,
                visualTransformation = visualTransformation,
                keyboardOptions = KeyboardOptions.Default,
                singleLine = true,
                colors = TextFieldDefaults.outlinedTextFieldColors(unfocusedBorderColor = BORDER_COLOR.current),
            )
        }
        // The hint is drawn under the field in caption size, whether or not an error is shown.
        if (hint != null) Text(hint, color = SECONDARY_TEXT_COLOR.current, style = MaterialTheme.typography.caption)
    }
}
