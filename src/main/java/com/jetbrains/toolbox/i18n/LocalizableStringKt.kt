/*
 * Builds localizable strings from plain text, or from text plus string pairs passed to
 * FormattableLocalizableString.
 */
package com.jetbrains.toolbox.i18n

import kotlin.Pair

fun trl(text: String): LocalizableString = LocalizableStringImpl(text)

fun trl(text: String, vararg args: Pair<String, String>): LocalizableString =
    FormattableLocalizableString(text, *args)
