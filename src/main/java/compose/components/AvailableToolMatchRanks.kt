package compose.components

/**
 * Ranks of how an available tool matches a filter.
 */
private enum class AvailableToolMatchRanks(val rank: Int) {
  /**
   * Higher ranks presumably mean a stronger match; Default ranks lowest.
   */
  Default(0),
  Language(1),
  Description(2),
  Name(3),
  OneLetterLanguage(4),
}
