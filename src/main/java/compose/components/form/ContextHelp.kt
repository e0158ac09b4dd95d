package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.components.decorations.hoverable
import compose.components.decorations.keyboardActions
import jewel.Icon
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.ContextHelp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Size of the small context help image.
 */
private val ContextHelpImageSize = getUnit(2)

/**
 * The default size of the context help component.
 *
 * See: [getUnit]
 */
val ContextHelpSize = getUnit(3)

/**
 * [ContextHelp] is a tooltip that on hovering shows a help text to the user on a specific entity.
 *
 * @param contentDescription the tooltip written text to appear in screen-readers.
 * @param modifier [Modifier]
 * @param imageSize the size of the image to be shown
 * @param size the size of the [ContextHelp] component to be drawn (unspecified by default)
 * @param tint the color to be used to tint the image
 * @param helpContent the composable content to be shown
 */
@Composable
fun ContextHelp(
    contentDescription: String,
    modifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = Dp.Unspecified,
    tint: Color = SECONDARY_TEXT_COLOR.current,
    helpContent: @Composable () -> Unit,
) {
    // This overload keeps its own expanded state and uses the two-way hover callbacks to toggle
    // it.
    var expanded by remember { mutableStateOf(false) }
    ContextHelp(
        expanded = expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        modifier = modifier,
        tooltip = helpContent,
        anchor = {
            Icon(Icon.ContextHelp, contentDescription, imageSize, size, tint = tint)
        }
    )
}

/**
 * [ContextHelp] is a tooltip that on hovering shows a help text to the user on a specific entity.
 *
 * @param expanded tooltip component is visible
 * @param onOpenRequest callback called when [anchor] is hovered
 * @param onDismissRequest callback called when tooltip is not hovered anymore
 * @param modifier [Modifier] for this component
 * @param offset dropdown offset
 * @param tooltipStyle style of the tooltip text
 * @param onClick callback called when [anchor] is clicked, if any
 * @param anchor anchor composable
 * @param tooltip tooltip composable
 * */
@Composable
fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, getUnit(0.5)),
    tooltipStyle: TextStyle = MaterialTheme.typography.body2,
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit
) {
    // Opening and closing the tooltip are delayed with coroutines, and hovering/unhovering
    // cancels the pending job.
    // Both are remembered, so a job launched before a recomposition can still be cancelled.
    val openingJob = remember { mutableStateOf<Job?>(null) }
    val closingJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Both hover paths wait 400 ms before acting, so a pointer that only crosses the anchor never
    // opens the tooltip, and moving from the anchor into the menu has time to cancel the close.

    Box {
        var interactionModifier = Modifier
            .hoverable(
                {
                    // Re-entering the anchor cancels a pending close, so a tooltip that is already
                    // open stays open instead of closing and reopening.
                    closingJob.value?.cancel()
                    openingJob.value = scope.launch { delayOnOpenRequest(onOpenRequest) }
                },
                {
                    // Leaving the anchor before the 400 ms open delay ends cancels the open, so
                    // the tooltip never appears.
                    openingJob.value?.cancel()
                    closingJob.value = scope.launch { delayOnDismissRequest(onDismissRequest) }
                }
            )

        // Without onClick the anchor gets no hand cursor, ripple or button role; it stays
        // hover-only.
        if (onClick != null) {
            val clickableModifier = interactionModifier
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(bounded = false, radius = getUnit(1.5)),
                    role = Role.Button,
                    onClick = {
                        closingJob.value?.cancel()
                        openingJob.value?.cancel()
                        onClick()
                    }
                )

            interactionModifier = clickableModifier
        }

        Box(modifier = interactionModifier) {
            anchor()
        }

        // The dropdown's own dismiss and the keyboard dismiss call onDismissRequest directly,
        // bypassing the delay and leaving any pending open job running.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = modifier
                .padding(horizontal = getUnit(1))
                .widthIn(max = 308.dp)
                .keyboardActions(onEscape = onDismissRequest),
            offset = offset
        ) {
            // Keeps the dropdown open if hovered after anchor (e.g: for clicking links in it).
            Box(
                modifier = Modifier.hoverable(
                    {
                        // Entering the menu calls onOpenRequest at once, with no delay, so the
                        // tooltip stays expanded while the pointer is over it.
                        closingJob.value?.cancel()
                        onOpenRequest()
                    },
                    {
                        // Leaving the menu schedules the same 400 ms close, so the pointer can
                        // move back to the anchor without the tooltip flickering shut.
                        closingJob.value = scope.launch { delayOnDismissRequest(onDismissRequest) }
                    }
                )
            ) {
                // The tooltip uses tooltipStyle and the surface's own colour at full alpha, so
                // inherited secondary or disabled colouring does not dim the help text.
                CompositionLocalProvider(
                    LocalTextStyle provides tooltipStyle,
                    LocalContentColor provides MaterialTheme.colors.onSurface,
                    LocalContentAlpha provides ContentAlpha.high
                ) {
                    tooltip()
                }
            }
        }
    }
}

suspend fun delayOnOpenRequest(onOpenRequest: () -> Unit) {
    delay(400)
    onOpenRequest()
}

suspend fun delayOnDismissRequest(onDismissRequest: () -> Unit) {
    delay(400)
    onDismissRequest()
}

@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String,
    modifier: Modifier = Modifier,
    helpContent: @Composable () -> Unit
) {
    // Built once, so later changes to helpIconDescription or helpContent are not picked up by the
    // inline icon.
    val content = remember {
        val indent = getUnit(1)
        // The placeholder must fit the spacer plus the icon. Dp values are reused as sp numbers,
        // so with the default font scale a 1-unit indent and a 2-unit image give a 3-unit-wide,
        // 2-unit-tall slot.
        val width = (ContextHelpImageSize.value + indent.value).sp
        val height = ContextHelpImageSize.value.sp
        val canvas = InlineTextContent(
            Placeholder(width, height, PlaceholderVerticalAlign.TextCenter)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(indent))
                ContextHelp(
                    contentDescription = helpIconDescription,
                    helpContent = { helpContent() },
                    size = ContextHelpSize
                )
            }
        }
        mutableStateMapOf("help" to canvas)
    }
    val label = buildAnnotatedString {
        append(text)
        // The key must match the "help" entry in the inline content map, or the placeholder
        // renders nothing.
        appendInlineContent("help")
    }
    Text(text = label, inlineContent = content, modifier = modifier)
}
