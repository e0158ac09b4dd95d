/*
 * Switches between an expanded view and an optional collapsed view in a top-aligned column,
 * animating both views with the same vertical expand and shrink transitions through FadeInOut.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.FadeInOut
import compose.components.decorations.DefaultVerticalExpandTransition
import compose.components.decorations.DefaultVerticalShrinkTransition

/**
 * Only the expanded block receives onAnimationStart and onAnimationEnd, so the collapsed block's
 * transitions pass no callbacks.
 */
@Composable
public fun AccordionSwitch(
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both FadeInOut calls sit in one column, so during a switch the shrinking block and the
        // expanding block are stacked.
        FadeInOut(
            expanded,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition,
            onAnimationStart = onAnimationStart,
            onAnimationEnd = onAnimationEnd,
            content = { expandedContent() },
        )

        // With no collapsed content, setting expanded to false only hides the expanded block and
        // leaves the column empty.
        if (collapsedContent != null) {
            FadeInOut(
                visible = !expanded,
                enter = DefaultVerticalExpandTransition,
                exit = DefaultVerticalShrinkTransition,
                content = { collapsedContent() },
            )
        }
    }
}
