/*
 * Checks loadTranslations on a downloaded .po buffer. For Russian, plain, continued, context and
 * plural entries are translated, and {{name}} placeholders are filled. Empty msgstrs and ids
 * without a matching context fall back to the msgid. For English the loader returns the Gettext
 * fallback, where the msgids are the text.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import name.kropp.kotlinx.gettext.Gettext
import name.kropp.kotlinx.gettext.trn
import okio.Buffer

class LoadTranslationsTest {
    // a feed .po as downloaded: a continued msgstr, a context, plural forms and an untranslated entry
    private val feedPo = """
        msgid ""
        msgstr ""
        "Plural-Forms: nplurals=3; plural=(n%10==1 && n%100!=11 ? 0 : n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20) ? 1 : 2);\n"

        # a comment
        msgid "Open Toolbox"
        msgstr "Открыть "
        "Toolbox"

        msgid "What's New in {{appName}}"
        msgstr "Что нового в {{appName}}"

        msgctxt "menu"
        msgid "Open"
        msgstr "Открыть меню"

        msgid "a day ago"
        msgid_plural "{0,number,integer} days ago"
        msgstr[0] "{0,number,integer} день назад"
        msgstr[1] "{0,number,integer} дня назад"
        msgstr[2] "{0,number,integer} дней назад"

        msgid "Quit Toolbox"
        msgstr ""
    """.trimIndent()

    @Test
    fun `a downloaded po translates UI strings with the bundled plural rule`() {
        val i18n = loadTranslations(Locale("ru"), Buffer().writeUtf8(feedPo))
        assertEquals("Открыть Toolbox", i18n.tr("Open Toolbox"))
        assertEquals("Что нового в IDE 1", i18n.tr("What's New in {{appName}}", "appName" to "IDE 1"))
        assertEquals("Открыть меню", i18n.trc("menu", "Open"))
        assertEquals("Open", i18n.tr("Open"))
        assertEquals("Quit Toolbox", i18n.tr("Quit Toolbox"))
        // Forms follow the Russian rule: 1 and 21 take form 0, 3 takes form 1, and 5 and 11 take
        // form 2, since n%100 is 11 for 11.
        assertEquals(
            listOf("1 день назад", "3 дня назад", "5 дней назад", "11 дней назад", "21 день назад"),
            listOf(1L, 3L, 5L, 11L, 21L).map { i18n.trn("a day ago", "{0,number,integer} days ago", it, it) },
        )
    }

    @Test
    fun `without a bundled po the msgids are the text`() {
        val i18n = loadTranslations(Locale.ENGLISH, Buffer().writeUtf8(feedPo))
        assertSame(Gettext.fallback, i18n)
        assertEquals("a day ago", i18n.trn("a day ago", "{0} days ago", 1))
        // The fallback picks msgid or msgid_plural by count and still substitutes named arguments.
        assertEquals("2 days ago", i18n.trn("a day ago", "{{n}} days ago", 2, "n" to "2"))
    }
}
