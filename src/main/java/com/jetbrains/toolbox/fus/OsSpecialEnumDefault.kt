/*
 * Renders any enum constant as a string through its own toString, including overrides.
 */
package com.jetbrains.toolbox.fus

private object OsSpecialEnumDefault: (Enum<*>) -> String {
  override fun invoke(it: Enum<*>): String {
    return it.toString()
  }
}
