/*
 * Builds the styled, clickable text for one url tag inside an AnnotatedString, tagging the span
 * with its url and switching color and icon with hover state.
 */
package compose.components

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import unnamed.LINK_HOVER_COLOR

internal class LinkTag(
    override val id: String,
    val content: String,
    private val external: Boolean,
) : Tag {
    override val name = TagName.Url

    @Composable
    override fun annotate(
        builder: AnnotatedString.Builder,
        isHovered: Boolean,
    ) {
        // Content is "url" or "url|text"
        val contentParts = content.split('|')
        // A content of "a|b|c" gives url "a" and text "b", and the rest is dropped.
        val url = contentParts[0]
        // Without a '|' the url itself is shown as the text.
        val text = contentParts.getOrElse(1) { url }

        builder.pushStringAnnotation("url", url)
        builder.pushStyle(SpanStyle(color = if (isHovered) LINK_HOVER_COLOR.current else MaterialTheme.colors.secondary))
        builder.append(text)
        if (external) {
            // A non-breaking space keeps the icon on the same line as the link text.
            builder.append('\u00A0')
            builder.appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")
        }
        // The two pops close the style and then the url annotation, in reverse order of the
        // pushes.
        builder.pop()
        builder.pop()
    }

    companion object
}
