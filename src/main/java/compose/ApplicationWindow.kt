package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import java.awt.FileDialog
import java.awt.Window

interface ApplicationWindow {
    val window: Window?

    val handle: Long

    fun createFileDialog(): FileDialog

    fun preventWindowFocusLoss(block: () -> Unit)

    /**
     * Keep the returned Shortcut; it is the handle removeShortcut expects. With onPreviewEvent the
     * action runs before the focused element sees the key, otherwise only if it left the key.
     */
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean): Shortcut

    fun removeShortcut(shortcut: Shortcut)

    val defaultKeyAction: Map<KeyEventType, (KeyEvent) -> Boolean>
}
