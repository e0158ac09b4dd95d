/*
 * Keeps an editable folder path and reports a changed absolute path through onChange. The text
 * field holds its own TextFieldValue, and that value is reset whenever the caller passes a new
 * path. Enter sends the trimmed text through validate. The browse and Default links go through
 * setNewPath, which sends a fixed value through the same action. Within this function, validate is
 * the only place that sets or clears the error shown under the field, and the only caller of
 * onChange.
 */
package compose.components.form

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import compose.components.decorations.FastFadeInOut
import jewel.Input
import jewel.unit
import java.io.File

/**
 * A folder field: the typed path is taken on Enter, the browse link (label) picks one with the
 * system's folder dialog, and "Default" puts back defaultPath. A path that is not absolute is
 * refused with an error below the field.
 */
@Composable
fun PathInput(
    path: String,
    onChange: (String) -> Unit,
    label: String,
    title: String,
    defaultPath: String? = null,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    // Keyed on path, so a new value from the caller replaces whatever the user typed. The caret
    // goes to the end; for example, "/opt/x" gives TextRange(6).
    val pathState = remember(path) { mutableStateOf(TextFieldValue(path, TextRange(path.length))) }
    // Also keyed on path, so an error disappears as soon as the caller supplies a new path.
    val lastValidationErrorState = remember(path) { mutableStateOf<String?>(null) }
    // Trimming means " /tmp " is checked as "/tmp". The derived state reads the field's current
    // text each time it is read.
    val sanitizedPathState = remember(pathState) { derivedStateOf { pathState.value.text.trim() } }
    // Returns the path that should stand: the new one if it is absolute, otherwise the current
    // path. onChange fires only for an absolute path that differs from path, so submitting the
    // same value again only clears the error.
    val validate: (String) -> String = { newPath ->
        if (File(newPath).isAbsolute) {
            lastValidationErrorState.value = null
            if (newPath != path) onChange(newPath)
            newPath
        } else {
            // A relative path such as "tmp" leaves path unchanged and shows the translated
            // message.
            lastValidationErrorState.value = i18n.tr("Enter an absolute path")
            path
        }
    }
    // Wraps a fixed value in derivedStateOf so that browse and Default results go through the same
    // action and validation as typed text.
    val setNewPath: (String) -> Unit = { newPath -> PathInputSanitizeAction(validate, derivedStateOf { newPath }, pathState)() }
    Field(
        modifier = modifier,
        label = { Text(title) },
        description = {
            FastFadeInOut(lastValidationErrorState.value != null) { PathInputErrorText(lastValidationErrorState) }
        },
    ) {
        Input(
            pathState.value,
            Modifier.weight(1f).onPreviewKeyEvent {
                // Only KeyDown counts, so one press submits once rather than once more on KeyUp.
                val enter = it.type == KeyEventType.KeyDown && it.key == Key.Enter
                if (enter) PathInputSanitizeAction(validate, sanitizedPathState, pathState)()
                // Returning true consumes Enter so the input does not also handle it; all other
                // keys pass through.
                enter
            },
            onValueChange = { pathState.value = it },
        )
        Spacer(Modifier.width(1.unit))
        Row {
            FastFadeInOut(true) { PathInputBrowseButton(label, setNewPath, path, pathState) }
            // The Default link is hidden when there is no default or when the default is already
            // the current path.
            if (defaultPath != null && defaultPath != path) {
                Spacer(Modifier.width(1.unit))
                LinkButton(i18n.tr("Default"), PathInputSetPathAction(setNewPath, defaultPath))
            }
        }
    }
}
