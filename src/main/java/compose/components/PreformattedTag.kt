/*
 * Renders a fixed string into an annotated text builder under one pushed span style, ignoring the
 * hover state.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import unnamed.SECONDARY_TEXT_COLOR

/** Tag for displaying preformatted text, using the [SECONDARY_TEXT_COLOR] color. */
internal class PreformattedTag(override val id: String, val content: String) : Tag {
    override val name = TagName.Preformatted

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.pushStyle(SpanStyle(color = SECONDARY_TEXT_COLOR.current))
        builder.append(content)
        // Popping right after the append limits the color to this content, so text appended later
        // keeps the outer style.
        builder.pop()
    }
}
