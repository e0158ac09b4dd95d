// Stand-in for the kotlinx-gettext library (package name.kropp.kotlinx.gettext), which no registry
// here serves: the I18n interface, Gettext (.po loading with Plural-Forms), defaultLocale and the
// MessageFormat form of trn, with only the members the program calls.
package name.kropp.kotlinx.gettext

import java.text.MessageFormat
import java.util.Locale

/** The language of the msgids, used when no translation is loaded. */
val defaultLocale: Locale = Locale.ENGLISH

interface I18n {
    val locale: Locale
    fun marktr(text: String): String
    fun tr(text: String): String
    fun tr(text: String, vararg args: Pair<String, String>): String
    fun trc(context: String, text: String): String
    fun trc(context: String, text: String, vararg args: Pair<String, String>): String
    fun trn(text: String, plural: String, n: Int): String
    fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String
    fun trn(text: String, plural: String, n: Long): String
    fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String
    fun trnc(context: String, text: String, plural: String, n: Int): String
    fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String
    fun trnc(context: String, text: String, plural: String, n: Long): String
    fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String
}

/** Plural text with MessageFormat arguments, e.g. "{0,number,integer} minutes ago". */
fun I18n.trn(text: String, plural: String, n: Long, vararg args: Any?): String =
    MessageFormat(trn(text, plural, n), locale).format(args)

fun trn(i18n: I18n, text: String, plural: String, n: Int, vararg args: Any?): String = i18n.trn(text, plural, n.toLong(), *args)
