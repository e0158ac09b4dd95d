/*
 * Gives each match kind a fixed integer rank, from Default 0 to OneLetterLanguage 4.
 */
package com.jetbrains.toolbox.viewmodel

enum class AvailableToolMatchRanks(val rank: Int) {
  Default(0), Language(1), Description(2), Name(3), OneLetterLanguage(4)
}
