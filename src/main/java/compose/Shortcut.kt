/*
 * Binds a hotkey to a Boolean-returning action, flagged for preview-event handling.
 */
package compose

import compose.navigation.Hotkey

class Shortcut(
    val hotkey: Hotkey,
    val onPreviewEvent: Boolean,
    val action: () -> Boolean
) {
    override fun toString(): String {
        return hotkey.toString()
    }
}
