/*
 * Wraps Compose Foundation's TooltipArea so every tooltip appears in the same popup: a shadowed,
 * rounded box on the dialog background, with padding. The public overloads differ only in what
 * they take: a composable, plain text with an optional style, or text with an explicit placement.
 * All of them end in the private TooltipArea, which adds the box and hands off to the foundation
 * function. TextTooltip gives text the popup colour and body2 style, and HotkeyTooltip puts the
 * equivalent key combinations after such text in the secondary colour.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package compose.jewel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import compose.navigation.Hotkey
import jewel.unit
import unnamed.DIALOG_BACKGROUND
import unnamed.POPUP_TEXT_COLOR
import unnamed.SECONDARY_TEXT_COLOR

/**
 * The pointer-following placement used by the first two overloads: the popup sits at the cursor,
 * shifted 16 dp down.
 */
private val DefaultTooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp))

/** Shows `tooltip` in a popup near the pointer while it rests on the content. */
@Composable
fun TooltipArea(
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    delayMillis: Int = 500,
    content: @Composable () -> Unit,
) = TooltipArea(tooltip, modifier, delayMillis, DefaultTooltipPlacement, content)

/** A tooltip of plain text. */
@Composable
fun TooltipArea(
    tooltip: String? = null,
    modifier: Modifier = Modifier,
    delayMillis: Int = 500,
    style: TextStyle? = null,
    text: String? = tooltip,
    content: @Composable () -> Unit,
) = TooltipArea({
    // text defaults to tooltip, so callers may pass either name, and when both are null an empty
    // string is shown. A given style replaces TextTooltip's popup colour and typography entirely.
    if (style != null) Text(text.orEmpty(), style = style) else TextTooltip(text.orEmpty())
}, modifier, delayMillis, DefaultTooltipPlacement, content)

/** A tooltip of plain text, placed as told. */
@ExperimentalFoundationApi
@Composable
fun TooltipArea(
    tooltip: String,
    delayMillis: Int = 500,
    tooltipPlacement: TooltipPlacement,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = TooltipArea({ TextTooltip(tooltip) }, modifier, delayMillis, tooltipPlacement, content)

/**
 * Every overload ends here; the shadow and the background use the same 0.5-unit rounded shape, so
 * the shadow follows the box's corners.
 */
@Composable
private fun TooltipArea(
    tooltip: @Composable () -> Unit,
    modifier: Modifier,
    delayMillis: Int,
    tooltipPlacement: TooltipPlacement,
    content: @Composable () -> Unit,
) {
    // Fully qualified so the call reaches the foundation function rather than one of the
    // same-named functions declared here.
    androidx.compose.foundation.TooltipArea(
        tooltip = {
            Box(
                Modifier.shadow(4.dp, RoundedCornerShape(0.5.unit)).background(DIALOG_BACKGROUND.current, RoundedCornerShape(0.5.unit))
                    .padding(horizontal = 1.unit, vertical = 0.5.unit),
            ) { tooltip() }
        },
        modifier = modifier,
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        content = content,
    )
}

/** The text of a tooltip. */
@Composable
fun TextTooltip(text: String) {
    Text(text, color = POPUP_TEXT_COLOR.current, style = MaterialTheme.typography.body2)
}

/** A tooltip text followed by the key combinations that do the same. */
@Composable
fun HotkeyTooltip(
    text: String,
    hotkey: Hotkey? = null,
    combinations: Array<Hotkey> = listOfNotNull(hotkey).toTypedArray(),
    hotkeys: Array<Hotkey> = combinations,
) {
    Row {
        TextTooltip(text)
        // hotkeys falls back through combinations to the single hotkey: passing only hotkey gives
        // a one-element array, and passing nothing gives an empty one, in which case no gap or key
        // text is drawn.
        if (hotkeys.isNotEmpty()) {
            Spacer(Modifier.width(1.unit))
            // The combinations are joined with ", " from each Hotkey's string form.
            Text(hotkeys.joinToString(", "), color = SECONDARY_TEXT_COLOR.current, style = MaterialTheme.typography.body2)
        }
    }
}
