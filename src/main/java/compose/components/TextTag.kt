/*
 * Plain-text Tag, which Tag.fromRawName falls back to for unknown names. It appends its content
 * unchanged and ignores the hover state.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class TextTag(
  override val id: String,
  val content: String,
) : Tag {
  override val name: TagName
    get() = TagName.Text

  @Composable
  override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
    builder.append(content)
  }
}
