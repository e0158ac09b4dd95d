/*
 * Wraps content in a box that tracks the pointer to show a tooltip popup beside it, and gives that
 * content a copy function that writes text to the clipboard through the OS integration.
 * Visibility, tooltip text, pointer position, bounds and the pending show job live in remembered
 * states shared by the copy scope, the pointer loop and the handler objects built on each
 * composition. Entering the box schedules the popup after a delay, while a copy shows it at once
 * with the copied text. The button variant wires this scope into an icon button.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.jewel.TextTooltip
import jewel.IconButton
import jewel.icons.Icon
import jewel.icons.icon.Copy
import jewel.unit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.DIALOG_BACKGROUND
import kotlin.math.roundToInt

val COPY_BUTTON_SIZE = 2.5.unit

/**
 * Content that can copy text to the clipboard: it gets a copy function (and the scope). Hovering
 * shows a "Copy to clipboard" tooltip at the pointer; a copy switches it to "Copied".
 */
@Composable
fun CopyToClipboard(enabled: Boolean = true, content: @Composable CopyToClipboardScope.(copy: (String) -> Unit) -> Unit) {
    val i18n = LocalI18n.current
    val osIntegration = LocalOsIntegration.current
    val defaultTooltipText = i18n.tr("Copy to clipboard")
    val copiedTooltipText = i18n.tr("Copied")
    // Keyed on the translated default text, so a change of language starts again from the new
    // default.
    val tooltipText = remember(defaultTooltipText) { mutableStateOf(defaultTooltipText) }
    val isVisible = remember { mutableStateOf(false) }
    val popupPosition = remember { mutableStateOf(Offset.Zero) }
    val parentBounds = remember { mutableStateOf(Rect.Zero) }
    // Starts as a plain Job so the first Enter always has something to cancel.
    val showingJob = remember { mutableStateOf<Job>(Job()) }
    // Last pointer position, which becomes the popup's anchor.
    val pointer = remember { mutableStateOf(Offset.Zero) }
    val coroutineScope = rememberCoroutineScope()
    // Rebuilt when the OS integration or the enabled flag changes, so copy checks the current flag
    // and does nothing while disabled.
    val scope = remember(osIntegration, enabled) {
        object : CopyToClipboardScope {
            override fun copy(text: String) {
                if (!enabled) return
                osIntegration.setToClipboard(text)
                // Copy shows the tooltip straight away with the copied text, without waiting for
                // the hover delay.
                tooltipText.showCopiedTooltip(copiedTooltipText)
                isVisible.value = true
            }
        }
    }
    // These handler objects receive the same shared states as the pointer loop and are created
    // again on every composition.
    val exitHandler = TooltipHoverExitHandler(popupPosition, parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText)
    val moveHandler = TooltipHoverEnterHandler(popupPosition, parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText)
    Box(
        Modifier.onGloballyPositioned {
            TooltipPositionHandler(popupPosition)(it)
            // The box's bounds in window coordinates are stored so the hover handlers, which hold
            // this state, can compare pointer positions against them.
            parentBounds.value = it.boundsInWindow()
        }.pointerInput(enabled) {
            // pointerInput restarts when enabled changes, so a disabled box does not track the
            // pointer and never shows the tooltip on hover.
            if (!enabled) return@pointerInput
            awaitPointerEventScope {
                // The loop runs until this pointerInput block is cancelled, either by a new
                // enabled value or when the box leaves composition.
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    // Every event moves the popup anchor, including event types the when below
                    // ignores.
                    pointer.value = event.getPosition()
                    when (event.type) {
                        PointerEventType.Enter -> {
                            // Cancelling the previous show job first means quick re-entries leave
                            // only one pending timer.
                            showingJob.value.cancel()
                            showingJob.value = coroutineScope.launch {
                                // Hover must last 500 ms before the tooltip appears; if showingJob
                                // is cancelled before then, the popup stays hidden.
                                delay(500)
                                isVisible.value = true
                            }
                        }
                        PointerEventType.Move -> moveHandler(this, event)
                        PointerEventType.Exit -> exitHandler(this, event)
                    }
                }
            }
        }.pointerInput(enabled) {
            // Press handling sits in its own pointerInput, and a disabled box gets none.
            if (enabled) detectTapGestures(onPress = { TooltipPressHandler(copiedTooltipText, tooltipText)(it) })
        }
    ) {
        // The content receives copy both through its receiver scope and as the lambda argument.
        scope.content(scope::copy)
        if (isVisible.value) {
            // The offset is the pointer position moved 20 px down, so the tooltip sits just below
            // the cursor.
            Popup(offset = IntOffset(pointer.value.x.roundToInt(), pointer.value.y.roundToInt() + 20)) {
                Box(
                    Modifier.shadow(4.dp, RoundedCornerShape(0.5.unit)).background(DIALOG_BACKGROUND.current, RoundedCornerShape(0.5.unit))
                        .padding(horizontal = 1.unit, vertical = 0.5.unit)
                ) { TextTooltip(tooltipText.value) }
            }
        }
    }
}

/** A copy icon that copies `text` when clicked. */
@Composable
fun CopyToClipboardButton(text: String) {
    CopyToClipboard {
        // Uses the default enabled = true, so copying and the tooltip are always active for this
        // button.
        IconButton(Icon.Copy, COPY_BUTTON_SIZE, 2.unit, LocalI18n.current.tr("Copy"), CopyClickHandler(this) { text })
    }
}
