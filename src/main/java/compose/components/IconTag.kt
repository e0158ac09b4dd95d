/*
 * A tag that inserts inline content into an annotated string by its id.
 */
package compose.components

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** Tag for an inline icon; [content] is the id of the icon in TaggedText's inline icons. */
internal class IconTag(override val id: String, val content: String) : Tag {
  override val name = TagName.Icon

  @Composable
  override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
    // isHovered is ignored; the id must be registered as inline content wherever the text is
    // drawn, or nothing appears in its place.
    builder.appendInlineContent(content)
  }
}
