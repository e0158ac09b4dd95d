/*
 * Formats a date with a fixed per-language pattern chosen by the I18n's locale tag. When that tag
 * has no entry, it falls back to the date's own ISO-style toString.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import name.kropp.kotlinx.gettext.I18n
import java.time.format.DateTimeFormatter

private val localesToDateFormats = mapOf(
    UILanguage.DE.toString() to "dd.MM.yy",
    UILanguage.EN.toString() to "yyyy-MM-dd",
    UILanguage.ES_ES.toString() to "d/M/yy",
    UILanguage.FR.toString() to "dd/MM/y",
    UILanguage.JA.toString() to "y/MM/dd",
    UILanguage.KO.toString() to "yy. M. d.",
    UILanguage.PT_BR.toString() to "dd/MM/y",
    UILanguage.RU.toString() to "dd.MM.y",
    UILanguage.ZH_CN.toString() to "y/M/d",
    UILanguage.BG.toString() to "d.MM.y",
    UILanguage.IT.toString() to "dd/MM/yy",
)

fun I18n.trd(date: LocalDateTime) : String {
    val lang = locale.toLanguageTag()
    if (localesToDateFormats.containsKey(lang)) {
        // The patterns hold only date fields, so the time of day is dropped; for example,
        // "dd.MM.yy" gives a two-digit year.
        val formatter = DateTimeFormatter.ofPattern(localesToDateFormats[lang])
        return formatter.withLocale(locale).localizedBy(locale).format(date.toJavaLocalDateTime())
    }
    return date.toString()
}
