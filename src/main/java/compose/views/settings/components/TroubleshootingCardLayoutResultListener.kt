/*
 * Keeps the latest text layout in shared state so that the hover and tap code can hit-test offsets
 * against it.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TroubleshootingCardLayoutResultListener(
  private val layoutResultState: MutableState<TextLayoutResult?>,
) : (TextLayoutResult) -> Unit {
  override fun invoke(it: TextLayoutResult) {
    layoutResultState.value = it
  }
}
