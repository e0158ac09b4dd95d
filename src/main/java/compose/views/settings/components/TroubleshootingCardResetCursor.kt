/*
 * Callable that puts the shared cursor back to the default icon, replacing any hand cursor.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerIcon


internal class TroubleshootingCardResetCursor(
  private val cursorState: MutableState<PointerIcon>
) : () -> Unit {
  override fun invoke() {
    cursorState.value = PointerIcon.Default
  }
}
