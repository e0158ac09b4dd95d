/*
 * Renders the troubleshooting text inside a copy-to-clipboard scope, with cursor, hover and tap
 * handling built around one shared layout result. The Text reports its layout into
 * layoutResultState through the listener. The hover handler and the tap detector both receive that
 * same state, so they work from the most recent layout. The hover handler is also given
 * colorState, cursorState and copyButtonEnabledState, and this composable reads cursorState back
 * during composition.
 */
package compose.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

import components.CopyToClipboardScope

import compose.components.decorations.hoverable
import compose.jewel.cursor

internal class TroubleshootingCardTextContent(
    private val troubleshootText: AnnotatedString,
    private val cursorState: MutableState<PointerIcon>,
    private val layoutResultState: MutableState<TextLayoutResult?>,
    private val colorState: MutableState<Color>,
    private val linkHoverColor: Color,
    private val copyButtonEnabledState: MutableState<Boolean>,
    private val linkColor: Color,
    private val jba: JetBrainsAccountProvider,
) {
    @Composable
    operator fun CopyToClipboardScope.invoke() {
        // The remember keys are the state objects themselves, so a lambda is rebuilt only when a
        // different object is passed in, not when a held value changes.
        val cursorLambda = remember(cursorState) {
            TroubleshootingCardResetCursor(cursorState)
        }

        val hoverLambda = remember(
            layoutResultState,
            troubleshootText,
            colorState,
            linkHoverColor,
            cursorState,
            copyButtonEnabledState,
            linkColor
        ) {
            TroubleshootingCardHoverHandler(
                troubleshootText = troubleshootText,
                linkHoverColor = linkHoverColor,
                linkColor = linkColor,
                layoutResultState = layoutResultState,
                colorState = colorState,
                cursorState = cursorState,
                copyButtonEnabledState = copyButtonEnabledState,
            )
        }

        // Reading cursorState.value here makes this composable recompose whenever the cursor state
        // is updated.
        val textModifier = Modifier
            .cursor(cursorState.value)
            .hoverable(
                onExit = cursorLambda,
                onMove = hoverLambda
            )
            .pointerInput(
                troubleshootText.text,
            ) {
                detectCopyTroubleshootingTap(
                    troubleshootText = troubleshootText,
                    jba = jba,
                    copyToClipboard = this@invoke,
                    layoutResultState = layoutResultState,
                )
            }

        // Passed as onTextLayout, so each new layout goes to the listener created around
        // layoutResultState.
        val linkClick = remember(layoutResultState) { TroubleshootingCardLayoutResultListener(layoutResultState) }

        Text(
            text = troubleshootText,
            modifier = textModifier,
            onTextLayout = linkClick
        )
    }
}
