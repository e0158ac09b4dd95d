/*
 * Wraps a string in double quotes, so abc becomes "abc", leaving inner quotes unescaped.
 */
package com.jetbrains.toolbox

internal object QuoteArgument : (String) -> CharSequence {
  override fun invoke(it: String) = """"$it""""
}
