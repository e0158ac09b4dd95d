/*
 * Holds a dotted version as a list of non-negative integers, built from parts or parsed from a
 * string, and orders versions part by part.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException
import java.util.regex.Pattern

data class BuildNumber
constructor(val parts: List<Int>) : Comparable<BuildNumber> {
  constructor(value: String) : this(parseParts(value))
  constructor(vararg parts: Int) : this(parts.toList())

  init {
    // Validation runs for every constructor, so negative parts are rejected even when the string
    // pattern check is bypassed.
    if (parts.any { it < 0 }) throwValidationError(toString())
  }

  override fun toString() = parts.joinToString(".")

  override fun compareTo(other: BuildNumber): Int {
    // Keeps the first non-zero comparison among paired parts; for example, 1.10 against 1.9
    // compares 10 with 9, so it is greater.
    val partsCompareToRes = parts.zip(other.parts).map { (i, j) -> i.compareTo(j) }.fold(0) { acc, v -> if (acc == 0) v else acc }
    // When all shared parts match, the longer number is greater, so 1.2 sorts before 1.2.3.
    return if (partsCompareToRes != 0) partsCompareToRes else parts.size.compareTo(other.parts.size)
  }

  companion object {
    @JvmField
    val PATTERN: Pattern = Pattern.compile("^([1-9][0-9]*|0)(\\.([1-9][0-9]*|0))*$")

    private fun parseParts(value: String): List<Int> {
      if (!PATTERN.matcher(value).matches()) throwValidationError(value)
      return value.split(".").map { it.toInt() }
    }

    private fun throwValidationError(buildNumber: String): Nothing {
      throw FusReportingValidationException(
        "Build number $buildNumber should contain only positive digits and dots. Parts of the number should be a single zero number or start with a non-zero digit."
      )
    }
  }
}
