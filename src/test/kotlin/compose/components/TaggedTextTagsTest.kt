/*
 * Checks that tags turned into annotated text attach their link target as a url annotation. The
 * compose helper runs a composable once in a throwaway composition and captures its return value.
 * Because that composition's applier ignores every node change, composable text builders can be
 * called without a window.
 */
package compose.components

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals

class TaggedTextTagsTest {
    // Runs a composable that emits no UI and returns its value.
    private fun <T> compose(block: @Composable () -> T): T {
        var result: T? = null
        // Every tree operation is accepted and dropped, because the block emits no nodes.
        val composition = Composition(object : AbstractApplier<Unit>(Unit) {
            override fun insertTopDown(index: Int, instance: Unit) {}
            override fun insertBottomUp(index: Int, instance: Unit) {}
            override fun remove(index: Int, count: Int) {}
            override fun move(from: Int, to: Int, count: Int) {}
            override fun onClear() {}
        }, Recomposer(Dispatchers.Unconfined))
        composition.setContent { result = block() }
        // result is already set here, since setContent composed the block before disposal.
        composition.dispose()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Looks up the url annotation at the first character of the given text; null when none covers
     * it or more than one does.
     */
    private fun AnnotatedString.urlAt(text: String) =
        getStringAnnotations("url", this.text.indexOf(text), this.text.indexOf(text)).singleOrNull()?.item

    @Test
    fun `a link carries its URL for the click, not its visible text, and closes after itself`() {
        // The raw content is the target, a bar, then the visible text; the annotation keeps only
        // the part before the bar.
        val url = compose { Tag.fromRawName("url", "t0", "https://jb.gg/signup|Sign up").toAnnotatedString(false) }
        assertEquals("https://jb.gg/signup", url.urlAt("Sign up"))
        val joined = compose {
            AnnotatedString.Builder().apply {
                append(Tag.fromRawName("link", "t0", "settings|Configure").toAnnotatedString(false))
                append(Tag.fromRawName("", "t1", " later").toAnnotatedString(false))
            }.toAnnotatedString()
        }
        assertEquals("settings", joined.urlAt("Configure"))
        // The untagged text appended after the link carries no url, so the link's annotation ends
        // with its own text.
        assertEquals(null, joined.urlAt("later"))
    }
}
