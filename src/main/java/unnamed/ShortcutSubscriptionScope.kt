/*
 * Adds shortcuts through the window and appends each returned Shortcut to a list the caller
 * supplies, so the caller can later remove them all.
 */
package unnamed

import compose.ApplicationWindow
import compose.Shortcut
import compose.navigation.Hotkey

/** Registers window shortcuts and keeps them in `shortcuts`, so that they can be removed together. */
class ShortcutSubscriptionScope(private val shortcuts: MutableList<Shortcut>, private val window: ApplicationWindow) {
    /** The action consumes the key. */
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        shortcuts += window.addShortcut(hotkey, onPreviewEvent) {
            action()
            true
        }
    }
}
