/*
 * Holds a message and named arguments, deferring translation and {{key}} substitution until
 * localize receives an I18n.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

class FormattableLocalizableString(private val value: String, private vararg val args: Pair<String, String>): LocalizableString {
    override fun localize(i18n: I18n): String {
        return i18n.tr(value, *args)
    }
}
