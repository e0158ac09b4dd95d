/*
 * Turns parsed HTML nodes into Compose text. groupNodes splits a list of sibling nodes into block
 * elements and runs of inline nodes. Each inline run becomes one AnnotatedString through
 * appendNode, which recurses into child nodes under the styles it pushes. Links carry their href
 * as a string annotation, which getAnnotationAtOffset later finds from a pointer position through
 * the text layout.
 */
package compose.jewel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/** Elements that start a block of their own; everything else flows inline with the text around it. */
private val BlockTags = setOf("p", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "img", "div", "pre", "blockquote", "hr", "table")

/**
 * Tag under which link targets are stored and looked up; the writer and the reader must use the
 * same tag.
 */
internal const val LinkAnnotationTag = "URL"
/**
 * Id of the inline placeholder appended after each link; the text's inlineContent map must provide
 * content for it.
 */
internal const val ExternalIconId = "externalIcon"

/**
 * Splits sibling nodes into runs of inline nodes and single block elements, in order. A run made
 * only of blank text (the line breaks between blocks) is dropped.
 */
internal fun groupNodes(nodes: List<Node>): List<NodeGroup> {
    // inline collects the current run, and flush closes it.
    val groups = mutableListOf<NodeGroup>()
    var inline = mutableListOf<Node>()
    fun flush() {
        // A run is kept if it holds any element or any non-blank text. For example, [" \n "] is
        // dropped, but [" ", <b>] is kept.
        if (inline.any { it !is TextNode || !it.isBlank }) groups += NodeGroup(false, inline)
        inline = mutableListOf()
    }
    for (node in nodes) {
        when {
            // Each block element becomes a group of one, after the run before it is flushed, so
            // the document order is kept.
            node is Element && node.tagName() in BlockTags -> {
                flush()
                groups += NodeGroup(true, listOf(node))
            }
            // Other node kinds, such as comments, are skipped.
            node is Element || node is TextNode -> inline += node
        }
    }
    // Closes the trailing run; an empty or blank run adds nothing.
    flush()
    return groups
}

/**
 * Inline nodes as styled text: bold, italics, code and line breaks; a link carries its URL as a
 * LinkAnnotationTag annotation, is drawn in linkColor and ends with the external-link icon.
 */
internal fun htmlAnnotatedString(nodes: List<Node>, linkColor: Color): AnnotatedString =
    buildAnnotatedString { nodes.forEach { appendNode(it, linkColor) } }

private fun AnnotatedString.Builder.appendNode(node: Node, linkColor: Color) {
    // A lambda so that each branch can recurse into the children inside its own style scope.
    val children = { node.childNodes().forEach { appendNode(it, linkColor) } }
    when {
        node is TextNode -> append(node.text())
        // Nodes that are neither text nor elements add nothing.
        node !is Element -> Unit
        node.tagName() == "br" -> append("\n")
        node.tagName() == "b" || node.tagName() == "strong" -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { children() }
        node.tagName() == "i" || node.tagName() == "em" -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { children() }
        node.tagName() == "code" -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { children() }
        // An anchor without href falls to the last branch and shows as plain text.
        node.tagName() == "a" && node.hasAttr("href") -> {
            // The annotation is pushed before the text and popped after the icon, so the whole
            // span, arrow included, maps to the URL.
            pushStringAnnotation(LinkAnnotationTag, node.attr("href"))
            withStyle(SpanStyle(color = linkColor)) { children() }
            // The placeholder's alternate text is "↗"; because it lies inside the annotation, the
            // icon is clickable like the link text.
            appendInlineContent(ExternalIconId, "\u2197")
            pop()
        }
        else -> children()
    }
}

/** The link under the position, if any. */
internal fun AnnotatedString.getAnnotationAtOffset(layout: TextLayoutResult, pos: Offset): AnnotatedString.Range<String>? {
    // Maps the position to a character offset. The zero-length range then matches any link
    // annotation that covers that character, and the first match is taken.
    val offset = layout.getOffsetForPosition(pos)
    return getStringAnnotations(LinkAnnotationTag, offset, offset).firstOrNull()
}
