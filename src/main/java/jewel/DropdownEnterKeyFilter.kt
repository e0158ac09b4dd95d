/*
 * Key predicate that matches only a key-down event whose native key code equals Enter's, so the
 * key release, which DropdownKeyHandler acts on, never matches it.
 */
package jewel

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal object DropdownEnterKeyFilter: (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return event.isEnterKeyDown()
    }

    private fun KeyEvent.isEnterKeyDown(): Boolean {
        return type == KeyEventType.KeyDown && key.nativeKeyCode == Key.Enter.nativeKeyCode
    }
}
