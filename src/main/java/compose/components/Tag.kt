package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

internal sealed interface Tag {
  val id: String
  /** Type of tagged text. */
  val name: TagName

  /** Represents tagged text in an [AnnotatedString]. */
  @Composable
  fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean)

  /** Returns an [AnnotatedString] with additional tags associated with this item. */
  @Composable
  fun toAnnotatedString(isHovered: Boolean): AnnotatedString =
    buildAnnotatedString {
      // The two pop() calls close tagId, then tagName, so annotate must balance its own pushes.
      pushStringAnnotation("tagName", name.rawName)
      pushStringAnnotation("tagId", id)
      annotate(this, isHovered)
      pop()
      pop()
    }

  companion object {
    /** Returns an appropriate [Tag] implementation for string name value provided in [rawName]. */
    fun fromRawName(rawName: String, id: String, content: String): Tag = when (rawName) {
      TagName.Preformatted.rawName -> PreformattedTag(id, content)
      TagName.Bold.rawName -> BoldTag(id, content)
      // url and link share LinkTag; only the boolean flag tells them apart.
      TagName.Url.rawName -> LinkTag(id, content, true)
      TagName.Link.rawName -> LinkTag(id, content, false)
      TagName.Icon.rawName -> IconTag(id, content)
      else -> TextTag(id, content)
    }
  }
}
