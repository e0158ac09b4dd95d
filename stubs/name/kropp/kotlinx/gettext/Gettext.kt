// Stand-in for kotlinx-gettext's Gettext (package name.kropp.kotlinx.gettext): translations read
// from .po files (msgctxt, msgid, msgid_plural, msgstr, msgstr[n]) with the Plural-Forms header;
// "{{name}}" placeholders are filled from `"name" to value` arguments.
package name.kropp.kotlinx.gettext

import java.util.Locale
import okio.Source
import okio.buffer

class Gettext private constructor(
    override val locale: Locale,
    private val messages: Map<String, List<String>>,
    private val pluralIndex: (Long) -> Long,
) : I18n {
    companion object {
        val fallback: I18n = Gettext(defaultLocale, emptyMap()) { if (it == 1L) 0 else 1 }

        /** Reads [po] and then [additional], whose entries win over the first. */
        fun load(locale: Locale, po: Source, additional: Source? = null): Gettext {
            val messages = HashMap<String, List<String>>()
            var plural: (Long) -> Long = { if (it == 1L) 0 else 1 }
            for (source in listOfNotNull(po, additional)) {
                for (entry in parsePo(source.buffer().readUtf8())) {
                    val id = entry["msgid"]?.single() ?: continue
                    val strings = entry["msgstr"] ?: continue
                    if (id.isEmpty()) {
                        Regex("""Plural-Forms:.*plural=([^;\n]+)""").find(strings.first())?.let {
                            plural = PluralExpression(it.groupValues[1]).parse()
                        }
                    } else if (strings.any { it.isNotEmpty() } && entry["fuzzy"] == null) {
                        messages[key(entry["msgctxt"]?.single(), id)] = strings
                    }
                }
            }
            return Gettext(locale, messages, plural)
        }

        private fun key(context: String?, text: String) = if (context == null) text else "$context\u0004$text"

        private val line = Regex("""^(msgctxt|msgid_plural|msgid|msgstr(?:\[(\d+)])?)\s+"(.*)"\s*$""")

        /** Each entry maps a keyword to its strings (msgstr holds one string per plural form). */
        private fun parsePo(text: String): List<Map<String, List<String>>> {
            val entries = mutableListOf<MutableMap<String, MutableList<String>>>()
            var entry = mutableMapOf<String, MutableList<String>>()
            var current: MutableList<String>? = null
            fun finish() {
                if (entry.containsKey("msgid")) entries += entry
                entry = mutableMapOf()
                current = null
            }
            for (raw in text.lines()) {
                val l = raw.trim()
                val m = line.find(l)
                when {
                    l.startsWith("#,") && "fuzzy" in l -> { finish(); entry["fuzzy"] = mutableListOf() }
                    l.isEmpty() || l.startsWith("#") -> if (entry.containsKey("msgstr")) finish()
                    m != null -> {
                        val keyword = m.groupValues[1].substringBefore('[')
                        if ((keyword == "msgctxt" || keyword == "msgid") && entry.containsKey("msgstr")) finish()
                        val list = entry.getOrPut(keyword) { mutableListOf() }
                        val index = m.groupValues[2].toIntOrNull() ?: 0
                        while (list.size <= index) list += ""
                        list[index] = unescape(m.groupValues[3])
                        current = list
                    }
                    l.startsWith("\"") && l.endsWith("\"") && l.length >= 2 ->
                        current?.let { it[it.lastIndex] = it.last() + unescape(l.substring(1, l.length - 1)) }
                }
            }
            finish()
            return entries
        }

        private fun unescape(s: String) = Regex("""\\(.)""").replace(s) {
            when (val c = it.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; "r" -> "\r"; else -> c }
        }

        private fun fill(text: String, args: Array<out Pair<String, String>>) =
            args.fold(text) { acc, (name, value) -> acc.replace("{{$name}}", value) }
    }

    private fun lookup(context: String?, text: String) = messages[key(context, text)]?.firstOrNull()?.ifEmpty { null } ?: text

    private fun lookupPlural(context: String?, text: String, plural: String, n: Long): String =
        messages[key(context, text)]?.getOrNull(pluralIndex(n).toInt())?.ifEmpty { null }
            ?: if (n == 1L) text else plural

    override fun marktr(text: String) = text
    override fun tr(text: String) = lookup(null, text)
    override fun tr(text: String, vararg args: Pair<String, String>) = fill(lookup(null, text), args)
    override fun trc(context: String, text: String) = lookup(context, text)
    override fun trc(context: String, text: String, vararg args: Pair<String, String>) = fill(lookup(context, text), args)
    override fun trn(text: String, plural: String, n: Int) = lookupPlural(null, text, plural, n.toLong())
    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>) =
        fill(lookupPlural(null, text, plural, n.toLong()), args)
    override fun trn(text: String, plural: String, n: Long) = lookupPlural(null, text, plural, n)
    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>) =
        fill(lookupPlural(null, text, plural, n), args)
    override fun trnc(context: String, text: String, plural: String, n: Int) = lookupPlural(context, text, plural, n.toLong())
    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>) =
        fill(lookupPlural(context, text, plural, n.toLong()), args)
    override fun trnc(context: String, text: String, plural: String, n: Long) = lookupPlural(context, text, plural, n)
    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>) =
        fill(lookupPlural(context, text, plural, n), args)
}

/**
 * The C expression of a Plural-Forms header (n, integers, ! * / % + - < > <= >= == != && || ?:),
 * parsed once into a function of n.
 */
private class PluralExpression(private val s: String) {
    private var pos = 0

    fun parse(): (Long) -> Long = ternary().also { skip(); require(pos == s.length) { "Bad plural expression: $s" } }

    private fun skip() { while (pos < s.length && s[pos].isWhitespace()) pos++ }
    private fun eat(op: String): Boolean {
        skip()
        if (!s.startsWith(op, pos)) return false
        // "<" must not take the first half of "<=", "!" not of "!=", and so on
        if (op.length == 1 && pos + 1 < s.length && s[pos + 1] == '=' && op in listOf("<", ">", "!", "=")) return false
        pos += op.length
        return true
    }

    private fun ternary(): (Long) -> Long {
        val cond = binary(0)
        if (!eat("?")) return cond
        val a = ternary()
        require(eat(":")) { "Bad plural expression: $s" }
        val b = ternary()
        return { n -> if (cond(n) != 0L) a(n) else b(n) }
    }

    private val levels = listOf(listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<=", ">=", "<", ">"), listOf("+", "-"), listOf("*", "/", "%"))

    private fun binary(level: Int): (Long) -> Long {
        if (level == levels.size) return unary()
        var left = binary(level + 1)
        while (true) {
            val op = levels[level].firstOrNull { eat(it) } ?: return left
            val l = left
            val r = binary(level + 1)
            left = { n ->
                val a = l(n)
                when (op) {
                    "||" -> if (a != 0L || r(n) != 0L) 1 else 0
                    "&&" -> if (a != 0L && r(n) != 0L) 1 else 0
                    "==" -> if (a == r(n)) 1 else 0
                    "!=" -> if (a != r(n)) 1 else 0
                    "<=" -> if (a <= r(n)) 1 else 0
                    ">=" -> if (a >= r(n)) 1 else 0
                    "<" -> if (a < r(n)) 1 else 0
                    ">" -> if (a > r(n)) 1 else 0
                    "+" -> a + r(n)
                    "-" -> a - r(n)
                    "*" -> a * r(n)
                    "/" -> a / r(n)
                    else -> a % r(n)
                }
            }
        }
    }

    private fun unary(): (Long) -> Long {
        if (eat("!")) { val e = unary(); return { n -> if (e(n) == 0L) 1 else 0 } }
        if (eat("-")) { val e = unary(); return { n -> -e(n) } }
        if (eat("(")) { val e = ternary(); require(eat(")")) { "Bad plural expression: $s" }; return e }
        skip()
        if (pos < s.length && s[pos] == 'n') { pos++; return { it } }
        val start = pos
        while (pos < s.length && s[pos].isDigit()) pos++
        require(pos > start) { "Bad plural expression: $s" }
        val value = s.substring(start, pos).toLong()
        return { value }
    }
}
