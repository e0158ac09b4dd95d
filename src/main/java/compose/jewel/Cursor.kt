/*
 * Adds a hover pointer icon to the modifier, or returns the modifier unchanged when disabled.
 */
package compose.jewel

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

fun Modifier.cursor(icon: PointerIcon, enabled: Boolean = true): Modifier =
    if (!enabled) this else pointerHoverIcon(icon)
