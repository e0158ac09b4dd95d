/*
 * Tests how an HTML body fragment is split into block and inline groups and rendered as annotated
 * text. groupNodes puts each block element in a group of its own and joins neighbouring inline
 * nodes into one run. htmlAnnotatedString then renders a group's nodes, annotating each link with
 * its URL and styling it with the given colour.
 */
package compose.jewel

import androidx.compose.ui.graphics.Color
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import kotlin.test.Test
import kotlin.test.assertEquals

class HtmlTextTest {
    private fun body(html: String) = Jsoup.parseBodyFragment(html).body().childNodes()

    @Test
    fun `blocks stand alone and inline runs are joined, blank runs dropped`() {
        val groups = groupNodes(body("Intro <b>bold</b>\n<h2>Title</h2>\n<p>Text</p><ul><li>a</li></ul>tail"))
        // Five groups: the intro run, h2, p, ul and the trailing text; the whitespace-only
        // newlines between blocks form no group.
        assertEquals(listOf(false, true, true, true, false), groups.map { it.isBlock })
        assertEquals(listOf("h2", "p", "ul"), groups.filter { it.isBlock }.map { (it.nodes.single() as Element).tagName() })
        assertEquals("Intro bold", htmlAnnotatedString(groups.first().nodes, Color.Blue).text.trim())
    }

    @Test
    fun `links carry their URL and text keeps its styles`() {
        val paragraph = body("<p>See <a href=\"https://example.org/notes\">the <i>notes</i></a><br>now</p>").single() as Element
        val text = htmlAnnotatedString(paragraph.childNodes(), Color.Blue)
        // An arrow follows the link text, and br becomes a newline.
        assertEquals("See the notes\u2197\nnow", text.text)
        val links = text.getStringAnnotations(LinkAnnotationTag, 0, text.length)
        assertEquals(listOf("https://example.org/notes"), links.map { it.item })
        // The annotation spans the whole link text including the nested italic part and the arrow.
        assertEquals("the notes\u2197", text.text.substring(links.single().start, links.single().end))
        // The link colour passed in is the only explicit colour in the text.
        assertEquals(listOf(Color.Blue), text.spanStyles.mapNotNull { it.item.color.takeIf { c -> c != Color.Unspecified } })
    }
}
