/*
 * Derives up to two uppercase initials from a name, using the first letters of its first and last
 * words, or camel-case capitals for a single word.
 */
package compose.components

internal object Avatars {

  fun initials(text: String): String {
    val strippedText = text.filter { it.isLowSurrogate().not() && it.isHighSurrogate().not() }

    val words =
      strippedText.trim().split(' ', ',', '`', '\'', '"').filter { it.isNotBlank() }.let {
        if (it.size > 2) {
          listOf(it.first(), it.last())
        } else {
          it
        }
      }.take(2)

    return if (words.size == 1) {
      words.first().generateFromCamelCase()
    } else {
      words.map { it.first() }.joinToString("").uppercase()
    }
  }

  /**
   * For example "johnDoe" keeps j and D, giving "JD".
   */
  private fun String.generateFromCamelCase(): String = this
    .filterIndexed { index, char ->
      index == 0 || char.isUpperCase()
    }
    .take(2)
    .uppercase()
}
