package compose.components

/** Types of tagged text. [rawName] is the string name of the tag. */
internal enum class TagName(val rawName: String) {
  /**
   * Tag.fromRawName matches on rawName, so values must stay unique.
   */
  Text(""),
  Preformatted("pre"),
  Bold("b"),
  Url("url"),
  Link("link"),
  Icon("icon")
}
