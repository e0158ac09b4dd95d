package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * A tag used to apply bold styling to a range of annotated text.
 */
internal class BoldTag(
  public override val id: String,
  public val content: String
) : Tag {

  /**
   * See [TagName.Bold]
   */
  public override val name: TagName
    get() = TagName.Bold

  /**
   * @suppress
   */
  @Composable
  override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
    // The push and pop must pair so that only this tag's content is bold and text appended
    // afterwards keeps the outer style.
    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
    builder.append(content)
    builder.pop()
  }
}
