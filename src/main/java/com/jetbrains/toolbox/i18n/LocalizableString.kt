/*
 * Text whose translation waits until an I18n instance is supplied.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

sealed interface LocalizableString {
    fun localize(i18n: I18n): String
}
