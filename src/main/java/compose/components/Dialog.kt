/*
 * Builds the app's standard alert dialog on top of Material AlertDialog. It reports to the
 * caller's callbacks whether the user acted by keyboard or by mouse, via FusEnums.UIGenerator. The
 * text overload only wraps its string in Text and forwards everything to the slot overload, which
 * lays out a primary button, an optional dismiss button and an optional footer. DialogShape
 * supplies a rounded-corner shape for dialog surfaces.
 */
package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.AlertDialog
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.decorations.keyboardActions
import jewel.Button
import jewel.dialogText
import jewel.dialogTitle
import jewel.unit
import unnamed.DIALOG_BACKGROUND
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Forwards to the slot overload with danger left at false, so a red primary button needs the slot
 * overload.
 */
@Composable
fun Dialog(
    text: String,
    primaryButton: String,
    enabled: Boolean = true,
    onPrimaryAction: (generator: FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (generator: FusEnums.UIGenerator) -> Unit = {},
    footerContent: @Composable (RowScope.() -> Unit)? = null
) = Dialog(
    primaryButton, onPrimaryAction, modifier, enabled, title = title, dismissButton = dismissButton, onDismissAction = onDismissAction, footerContent = footerContent, content = { Text(text) }
)

@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (generator: FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (generator: FusEnums.UIGenerator) -> Unit = {},
    footerContent: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The fixed 440 dp width is chained after the caller's modifier. Enter and Escape are bound on
    // the dialog itself, so they work even when no dismiss button is shown.
    AlertDialog(
        // Keyboard shortcuts report KEYBOARD, clicks and dismiss requests report MOUSE
        modifier = modifier.width(440.dp).keyboardActions(
            onEnter = { onPrimaryAction(FusEnums.UIGenerator.KEYBOARD) }, onEscape = { onDismissAction(FusEnums.UIGenerator.KEYBOARD) }
        ),
        onDismissRequest = { onDismissAction(FusEnums.UIGenerator.MOUSE) },
        buttons = {
            Column(modifier = Modifier.padding(start = 3.unit, end = 3.unit, bottom = 3.unit)) {
                Row {
                    // The primary button always renders. The enabled and danger flags affect only
                    // this button, but Enter still calls onPrimaryAction when enabled is false.
                    Button(
                        primaryButton,
                        onClick = { onPrimaryAction(FusEnums.UIGenerator.MOUSE) },
                        modifier = Modifier.testTag(DialogTestTags.primaryButton),
                        primary = true,
                        enabled = enabled,
                        dangerous = danger
                    )
                    // A null label hides the dismiss button, yet outside clicks and Escape still
                    // call onDismissAction.
                    if (dismissButton != null) {
                        Spacer(modifier = Modifier.width(1.unit))
                        Button(
                            dismissButton,
                            onClick = { onDismissAction(FusEnums.UIGenerator.MOUSE) },
                            modifier = Modifier.testTag(DialogTestTags.secondaryButton),
                            secondary = true
                        )
                    }
                }

                // The footer sits 2.5 units below the buttons, with body2 as its default text
                // style.
                if (footerContent != null) {
                    Spacer(modifier = Modifier.height(2.5.unit))
                    Row {
                        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                            // Passing this gives the footer the Row's RowScope as receiver, so it
                            // can use weight and alignment modifiers.
                            footerContent(this)
                        }
                    }
                }
            }
        },
        title = title?.let {
            {
                // With a null title the let yields a null slot, and AlertDialog then draws no
                // title area.
                Text(
                    text = it,
                    style = MaterialTheme.typography.dialogTitle,
                    color = MaterialTheme.colors.onSurface,
                )
            }
        },
        text = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.dialogText,
                LocalContentAlpha provides ContentAlpha.high
            ) {
                // Body content defaults to dialogText style at full content alpha over the
                // secondary text color.
                content()
            }
        },
        backgroundColor = DIALOG_BACKGROUND.current,
        contentColor = SECONDARY_TEXT_COLOR.current,
    )
}

/**
 * Keeps the theme's medium shape but sets every corner to 1.25 units. The dialog above does not
 * apply it.
 */
@Composable
fun DialogShape(): CornerBasedShape = MaterialTheme.shapes.medium.copy(CornerSize(1.25.unit))
