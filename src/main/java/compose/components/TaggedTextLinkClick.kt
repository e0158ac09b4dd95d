/*
 * Click handler for tagged text. It uses the current layout's getAnnotationAtOffset to find a
 * "url" annotation at the click position. If one is found, it passes the first component to
 * onLinkClick. A click with no match does nothing.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal class TaggedTextLinkClick(
  private val textLayoutState: MutableState<TextLayoutResult?>,
  private val annotatedText: AnnotatedString,
  private val onLinkClick: (String) -> Unit,
) : (Offset) -> Unit {
  override fun invoke(pos: Offset) {
    // Clicks before the text layout is available are ignored.
    textLayoutState.value?.let { layout ->
      layout.getAnnotationAtOffset(pos, annotatedText, "url")
        ?.let { (url) -> onLinkClick(url) }
    }
  }
}
