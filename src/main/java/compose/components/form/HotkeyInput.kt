/*
 * Records a keyboard shortcut from raw key events instead of typed text. HotkeyInput keeps a local
 * display string seeded from value and rewrites it on every key event. It calls onValueChange only
 * when a real key goes down, and its Remove link clears the value. convertToShortcut builds a
 * "Ctrl+Shift+K"-style string from an AWT event, and beautifyShortcut turns it into glyphs on
 * macOS for display only, so the stored value keeps the plain form.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.defaultTween

import java.awt.event.KeyEvent as AWTKeyEvent

import jewel.Input

@Composable
internal fun HotkeyInput(
    value: String,
    onValueChange: (value: String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false,
) {
    val i18n = LocalI18n.current

    // Keyed on value, so a new value from the caller resets what the field shows.
    val inputValue = remember(value) {
        mutableStateOf(value)
    }

    Field(
        modifier = Modifier.animateContentSize(defaultTween()),
        trailingAction = {
            FastFadeInOut(visible = value.isNotEmpty()) {
                // Remembered so the click lambda stays the same object across recompositions while
                // onValueChange is unchanged.
                val onClick = remember(onValueChange) { { onValueChange("") } }
                LinkButton(i18n.tr("Remove"), onClick = onClick)
            }
        },
    ) {
        // The cursor is placed at the end of the shown text.
        val beautified = beautifyShortcut(inputValue.value)
        Input(
            value = TextFieldValue(beautified, TextRange(beautified.length)),
            modifier = modifier.onPreviewKeyEvent(
                remember(inputValue, onValueChange, value, readOnly) {
                    { it: KeyEvent ->
                        val awtEvent = it.awtEventOrNull
                        if (awtEvent != null && !readOnly) {
                            // Show every pressed combination, but only commit it on key down of a real key
                            inputValue.value = convertToShortcut(awtEvent)
                            // Modifier-only presses update the display but commit nothing: holding
                            // Ctrl shows "Ctrl", while Ctrl then an arrow key commits "Ctrl+Left".
                            if (it.type == KeyEventType.KeyDown && (awtEvent.isActionKey || awtEvent.keyChar != AWTKeyEvent.CHAR_UNDEFINED)) {
                                onValueChange(inputValue.value)
                            }

                            // An event that yields no keys would blank the field, so the caller's
                            // last committed value is shown again.
                            if (inputValue.value.isEmpty()) {
                                inputValue.value = value
                            }
                        }
                        // Returning true consumes every key event, so the text field never
                        // receives typing; this is why its onValueChange ignores input.
                        true
                    }
                }
            ),
            onValueChange = {},
            enabled = enabled,
            readOnly = readOnly,
            label = label,
            isErrorValue = isErrorValue,
        )
    }
}

fun convertToShortcut(e: AWTKeyEvent): String {
    val keys = mutableListOf<String>()
    // Modifier order differs by platform, and Meta is labeled "Win" on both.
    if (OS.isMac) {
        if (e.isControlDown) keys.add("Ctrl")
        if (e.isAltDown) keys.add("Alt")
        if (e.isShiftDown) keys.add("Shift")
        if (e.isMetaDown) keys.add("Win")
    } else {
        if (e.isControlDown) keys.add("Ctrl")
        if (e.isMetaDown) keys.add("Win")
        if (e.isShiftDown) keys.add("Shift")
        if (e.isAltDown) keys.add("Alt")
        if (e.isAltGraphDown) keys.add("AltGr")
    }

    if (e.keyChar != AWTKeyEvent.CHAR_UNDEFINED) {
        // Uses keyCode, not keyChar, so Shift+a gives code 65, 'A', and "Shift+A".
        val c = e.keyCode.toChar()
        keys.add(
            (if (c.isLetter()) {
                Character.toUpperCase(c)
            } else if (c == '\u001B') {
                "Escape"
            } else if (c == '\t') {
                "Tab"
            } else if (c == '\b') {
                "Backspace"
            } else if (c == '\n') {
                "Enter"
            } else {
                c
            }).toString()
        )
    } else if (e.isActionKey) {
        // Keys without a character, such as arrows, take AWT's key text.
        keys.add(AWTKeyEvent.getKeyText(e.keyCode))
    }
    return keys.joinToString("+")
}

@Composable
private fun beautifyShortcut(value: String): String {
    if (value.isEmpty()) {
        return value
    }
    if (!OS.isMac) {
        return value
    }
    // "+" is removed first, so "Ctrl+Shift+K" becomes "⌃⇧K".
    return value.replace("+", "")
        .replace("Win", "⌘")
        .replace("Tab", "⇥")
        .replace("Shift", "⇧")
        .replace("CapsLock", "⇪")
        .replace("Ctrl", "⌃")
        .replace("Alt", "⌥")
        .replace("Backspace", "⌫")
        .replace("Escape", "⎋")
        .replace("Left", "←")
        .replace("Up", "↑")
        .replace("Right", "→")
        .replace("Down", "↓")
}
