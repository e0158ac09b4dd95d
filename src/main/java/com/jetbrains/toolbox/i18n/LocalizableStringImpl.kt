/*
 * Inline wrapper around source text, which each localize call translates again through tr.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

@JvmInline
value class LocalizableStringImpl(private val value: String) : LocalizableString {
    override fun localize(i18n: I18n): String = i18n.tr(value)
}
