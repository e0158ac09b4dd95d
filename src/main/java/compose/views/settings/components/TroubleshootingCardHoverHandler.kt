/*
 * Maps a pointer offset over the troubleshooting text to three shared states. It hit-tests the
 * offset with copyButtonHovered against the last stored text layout.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal class TroubleshootingCardHoverHandler(
  private val troubleshootText: AnnotatedString,
  private val linkHoverColor: Color,
  private val linkColor: Color,
  private val layoutResultState: MutableState<TextLayoutResult?>,
  private val colorState: MutableState<Color>,
  private val cursorState: MutableState<PointerIcon>,
  private val copyButtonEnabledState: MutableState<Boolean>
) : (Offset) -> Unit {
  override fun invoke(offset: Offset) {
    val layoutResult = layoutResultState.value

    // Both branches write all three states together, so colour, cursor and copy-enabled always
    // agree. Over the button this means the hover colour, a hand cursor and copying enabled.
    // Anywhere else it means the link colour, the default cursor and copying disabled.
    if (layoutResult.copyButtonHovered(troubleshootText, offset)) {
      colorState.value = linkHoverColor
      cursorState.value = PointerIcon.Hand
      copyButtonEnabledState.value = true
    } else {
      colorState.value = linkColor
      cursorState.value = PointerIcon.Default
      copyButtonEnabledState.value = false
    }
  }
}
