/*
 * Handles taps on the troubleshooting text. Each tap is tested with copyButtonHovered against the
 * layout stored at tap time. A hit on the copy button cancels the current login, starts a new one
 * and copies the URL it returns to the clipboard.
 */
package compose.views.settings.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

import components.CopyToClipboardScope

internal suspend fun PointerInputScope.detectCopyTroubleshootingTap(
  troubleshootText: AnnotatedString,
  jba: JetBrainsAccountProvider,
  copyToClipboard: CopyToClipboardScope,
  layoutResultState: MutableState<TextLayoutResult?>
) {
  detectTapGestures(
    onTap = { offset ->
      val layoutResult = layoutResultState.value
      if (layoutResult.copyButtonHovered(troubleshootText, offset)) {
        // Restart the login and copy the fresh login URL
        jba.cancelLogin()
        val url = jba.initiateLogin(true)
        copyToClipboard.copy(url)
      }
    }
  )
}
