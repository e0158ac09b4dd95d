/*
 * Renders an HTML fragment as Compose UI. SimpleHtmlView parses the markup with jsoup once per
 * value and opens a session on the external resource loader for as long as it is shown. It then
 * hands the body's nodes to Container. Container groups those nodes, sends each block element to
 * Block, which picks a style or recurses back into Container, and sends each inline run to
 * Content, which builds the annotated text and opens links on tap.
 */
package compose.jewel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalOsIntegration
import jewel.ExternalLinkIcon
import jewel.unit
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * Shows simple HTML (release notes, overviews): headings, paragraphs, lists, images (GIFs
 * animated) and links, which open in the browser.
 */
@Composable
fun SimpleHtmlView(htmlString: String = "", modifier: Modifier = Modifier, markup: String = htmlString) {
    val resourceLoader = LocalExternalResourceLoader.current
    // Keyed on the loader, so a new loader gets its own session; the returned effect handles
    // disposal.
    DisposableEffect(resourceLoader) {
        resourceLoader.startSession()
        SimpleHtmlViewDisposeEffect(resourceLoader)
    }
    // markup defaults to htmlString, so either name may be used. parseBodyFragment places the
    // fragment inside a body, so these are its top-level nodes, and parsing repeats only when the
    // markup changes.
    val body = remember(markup) { Jsoup.parseBodyFragment(markup).body().childNodes() }
    Column(modifier) {
        // body1 becomes LocalTextStyle, which Container passes on to paragraphs and list items.
        ProvideTextStyle(MaterialTheme.typography.body1) { Container(body) }
    }
}

/** The nodes as blocks one below the other, inline runs as text. */
@Composable
internal fun Container(nodes: List<Node>) {
    val style = LocalTextStyle.current
    groupNodes(nodes).forEach { group ->
        if (group.isBlock) Block(group.nodes.single() as Element, style) else Content(group.nodes, style)
    }
}

@Composable
private fun Block(element: Element, style: TextStyle) {
    val typography = MaterialTheme.typography
    // Tags without a branch of their own, such as div, pre, blockquote or table, are shown as
    // their child nodes in a column.
    when (val tag = element.tagName()) {
        "h1", "h2", "h3", "h4", "h5", "h6" -> {
            // Here tag is h1 to h6, so level is 1 to 6 and selects from the list at level - 1; for
            // example, h3 gives typography.h3.
            val level = tag.substring(1).toInt()
            val headerStyle = listOf(typography.h1, typography.h2, typography.h3, typography.h4, typography.h5, typography.h6)[level - 1]
            Elements.Header(level, element.childNodes(), headerStyle)
        }
        "p" -> Elements.Paragraph(element.childNodes(), style)
        "ul", "ol" -> Column(Modifier.padding(start = 1.unit)) {
            element.children().filter { it.tagName() == "li" }.forEach { Elements.Li(it.childNodes(), style) }
        }
        "li" -> Elements.Li(element.childNodes(), style)
        "img" -> Elements.Img(element)
        else -> Column { Container(element.childNodes()) }
    }
}

/** Inline nodes as one text; a click on a link opens it in the browser. */
@Composable
internal fun Content(nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier) {
    val osIntegration = LocalOsIntegration.current
    val linkColor = MaterialTheme.colors.primary
    // Rebuilt only when the nodes or the link colour change.
    val text = remember(nodes, linkColor) { htmlAnnotatedString(nodes, linkColor) }
    // Set by onTextLayout and read on tap to map the tap position to a character.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // pointerInput is keyed on text, so the tap detector restarts for new text.
    // SimpleHtmlViewLinkClick receives the layout state, the text and the OS integration.
    Text(
        text,
        modifier.pointerInput(text) { detectTapGestures(onTap = SimpleHtmlViewLinkClick(layoutResult, text, osIntegration)) },
        style = style,
        inlineContent = mapOf(
            ExternalIconId to InlineTextContent(Placeholder(1.em, 1.em, PlaceholderVerticalAlign.TextCenter)) { ExternalIconContent() }
        ),
        onTextLayout = { layoutResult.value = it },
    )
}

/**
 * Draws the icon that fills each ExternalIconId placeholder, which is 1em square.
 */
@Composable
internal fun ExternalIconContent() = ExternalLinkIcon()
