/*
 * Implements the gettext I18n interface without any catalog. Every tr-style call returns its
 * source text with each Unicode letter replaced by the box character U+25AF, while digits, spaces
 * and punctuation are kept. Context and plural arguments are ignored, so plural calls always mask
 * the singular text. Variants with arguments fill {{key}} placeholders before masking, so the
 * substituted values are masked too.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.defaultLocale
import java.util.Locale

class Abracadabra: I18n {
    override val locale: Locale
        get() = defaultLocale

    /**
     * Left unmasked, unlike every tr, trc, trn and trnc variant.
     */
    override fun marktr(text: String): String {
        return text
    }

    override fun tr(text: String): String {
        return text.replace("\\p{L}".toRegex(), "\u25AF")
    }

    override fun tr(text: String, vararg args: Pair<String, String>): String {
        // Substitution runs first: "Page {{n}}" with n to "Xy2" becomes "Page Xy2", then "▯▯▯▯
        // ▯▯2".
        return tr(substitute(text, args))
    }

    override fun trc(context: String, text: String): String {
        return tr(text)
    }

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trn(text: String, plural: String, n: Int): String {
        return tr(text)
    }

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trn(text: String, plural: String, n: Long): String {
        return tr(text)
    }

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trnc(context: String, text: String, plural: String, n: Int): String {
        return tr(text)
    }

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trnc(context: String, text: String, plural: String, n: Long): String {
        return tr(text)
    }

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    /**
     * Keys apply in argument order to the growing result, so a value that contains a later key's
     * {{...}} token is replaced as well. Placeholders with no matching key stay in the text and
     * are then masked.
     */
    private fun substitute(text: String, args: Array<out Pair<String, String>>) : String {
        var result = text
        args.forEach { (key, value) ->
            if (result.contains("{{${key}}}")) {
                result = result.replace("{{${key}}}", value)
            }
        }
        return result
    }
}
