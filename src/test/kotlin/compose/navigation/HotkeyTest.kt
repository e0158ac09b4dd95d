/*
 * Checks Hotkey matching against Compose key events built from AWT key codes and modifier masks.
 * press sets the Ctrl, Alt and Shift flags from a mask, so each case states exactly which
 * modifiers are down.
 */
package compose.navigation

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HotkeyTest {
    @OptIn(InternalComposeUiApi::class)
    private fun press(keyCode: Int, modifiers: Int = 0) = androidx.compose.ui.input.key.KeyEvent(
        Key(keyCode), KeyEventType.KeyDown,
        isCtrlPressed = modifiers and InputEvent.CTRL_DOWN_MASK != 0,
        isAltPressed = modifiers and InputEvent.ALT_DOWN_MASK != 0,
        isShiftPressed = modifiers and InputEvent.SHIFT_DOWN_MASK != 0,
    )

    @Test
    fun `a hotkey matches its key with exactly its modifiers`() {
        val hotkey = Hotkey(listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT), KeyEvent.VK_TAB)
        assertTrue(hotkey.matches(press(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK or InputEvent.CTRL_DOWN_MASK)))
        // Without Shift the hotkey does not match.
        assertFalse(hotkey.matches(press(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK)))
        // An extra Alt fails too, since the modifiers must match exactly.
        assertFalse(hotkey.matches(press(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK or InputEvent.ALT_DOWN_MASK)))
        // NavigateBack matches a bare Escape with no modifiers.
        assertTrue(NavigateBack.matches(press(KeyEvent.VK_ESCAPE)))
        // The order in which modifiers are listed does not affect equality.
        assertEquals(hotkey, Hotkey(listOf(KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL), KeyEvent.VK_TAB))
    }
}
