/*
 * Models a keyboard shortcut as one key code plus a set of modifier key codes, all AWT virtual-key
 * constants. Matching against a Compose key event compares the native key code, then rebuilds the
 * pressed modifiers from the event's flags and requires exactly the same set. Equality and hashing
 * also treat modifiers as an unordered set. Text for display comes from AWT key names, and the
 * separator depends on the platform.
 */
package compose.navigation

import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import com.jetbrains.toolbox.OS
import java.awt.event.KeyEvent

class Hotkey(private val modifiers: List<Int>, private val key: Int, val aliases: List<Hotkey> = emptyList()) {

    constructor(key: Int) : this(emptyList(), key)
    constructor(modifier: Int, key: Int, aliases: List<Hotkey> = emptyList()) : this(listOf(modifier), key, aliases)

    override fun toString() = Companion.stringify(modifiers, key)

    fun matches(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // A different key rejects the event at once, before the modifier flags are read.
        if (key != event.key.nativeKeyCode) return false

        val pressedMods = buildList {
            if (event.isAltPressed) add(KeyEvent.VK_ALT)
            if (event.isCtrlPressed) add(KeyEvent.VK_CONTROL)
            if (event.isShiftPressed) add(KeyEvent.VK_SHIFT)
            if (event.isMetaPressed) add(KeyEvent.VK_META)
        }
        // Checking containment both ways makes the match exact: for a Ctrl+Tab hotkey,
        // Ctrl+Shift+Tab gives pressed [CONTROL, SHIFT], and SHIFT is not in modifiers, so the
        // result is false.
        return pressedMods.containsAll(modifiers) && modifiers.containsAll(pressedMods)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        if (modifiers.size != other.modifiers.size || !modifiers.containsAll(other.modifiers)) return false
        if (key != other.key) return false

        return true
    }

    override fun hashCode(): Int {
        // equals ignores the order of modifiers, so the hash must too
        var result = modifiers.toSet().hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    companion object {
        fun stringify(modifiers: List<Int> = emptyList(), key: Int): String {
            // A bare Space gets a fixed label instead of the AWT key text.
            if (modifiers.isEmpty() && key == KeyEvent.VK_SPACE) {
                return "Space"
            }

            val buffer = mutableListOf<String>()
            buffer.addAll(modifiers.map(KeyEvent::getKeyText))
            buffer.add(KeyEvent.getKeyText(key))
            // Modifier names come first and the key name last; they are joined with "+" except on
            // macOS, where they run together.
            return buffer.joinToString(separator = if (OS.isMac) "" else "+")
        }
    }
}
