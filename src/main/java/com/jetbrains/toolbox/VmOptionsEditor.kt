/*
 * Parses, edits and writes JVM option files. Every getter reads the filtered option lines, where
 * the last match wins. Setters remove the matching lines and append the new value at the end.
 * applyVmOptions merges another editor by a normalized key, so that a flag and its opposite
 * replace each other.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Lines of a .vmoptions file, one JVM option a line; comment and blank lines are kept as they are.
 * Options are keyed: "-Dname=" by the property name, "-Xmx"/"-Xms"/"-Xss" by that prefix, "-XX:" options by
 * their flag name, anything else by the whole line.
 */
class VmOptionsEditor private constructor(private val lines: MutableList<String>) {

    /**
     * Recomputed on every read, so it always reflects the latest edits.
     */
    val options: List<String>
        get() = lines.filter { it.isNotBlank() && !it.startsWith("#") }

    var xmx: String?
        get() = options.lastOrNull { it.startsWith(XMX) }?.removePrefix(XMX)
        set(value) {
            // Every existing -Xmx line goes first. The getter then sees just the new value, or
            // null after a null assignment.
            removeOptionsByPrefix(XMX)
            if (value != null) addOption(XMX + value)
        }

    /** The -Xmx value in megabytes, null when absent or unreadable. */
    val xmxInMegaBytes: Int?
        get() {
            val value = xmx?.trim()?.lowercase() ?: return null
            // trimEnd strips the unit letter before parsing. For example, "2g" becomes 2, which
            // gives 2 * 1024 = 2048 MB.
            val number = value.trimEnd('k', 'm', 'g', 't').toLongOrNull() ?: return null
            // A bare number is bytes. "536870912" gives 512 MB, and anything below 1 MB, such as
            // "512", gives 0.
            val mb = when (value.last()) {
                'k' -> number / 1024
                'm' -> number
                'g' -> number * 1024
                't' -> number * 1024 * 1024
                else -> number / (1024 * 1024)
            }
            return mb.toInt()
        }

    fun getSystemProperty(name: String): String? =
        options.lastOrNull { it.startsWith("-D$name=") }?.substringAfter('=')

    fun setSystemProperty(name: String, value: String) {
        // Removing first keeps a single definition of the property, placed at the end.
        removeSystemProperty(name)
        addOption("-D$name=$value")
    }

    fun removeSystemProperty(name: String) = removeOptionsByPrefix("-D$name=")

    fun getOptionsByPrefix(prefix: String): List<String> = options.filter { it.startsWith(prefix) }

    fun removeOptionsByPrefix(prefix: String) {
        // Comment lines never match an option prefix, so they survive.
        lines.removeAll { it.startsWith(prefix) }
    }

    fun addOption(option: String) {
        // Options are trimmed on the way in, so prefix matching ignores any surrounding
        // whitespace.
        lines.add(option.trim())
    }

    /** Each option of [other] replaces the options with the same key here, or is added. */
    fun applyVmOptions(other: VmOptionsEditor) {
        for (option in other.options) {
            val key = keyOf(option)
            // The replaced option moves to the end of the file. Comment lines are never keyed or
            // removed.
            lines.removeAll { !it.startsWith("#") && keyOf(it) == key }
            addOption(option)
        }
    }

    fun save(file: File) {
        file.parentFile?.mkdirs()
        // Missing parent directories are created. Unlike toString, the file ends with a newline.
        file.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    override fun toString(): String = lines.joinToString("\n")

    companion object {
        private const val XMX = "-Xmx"

        private fun keyOf(option: String): String = when {
            // "-Dfoo=bar" is keyed as "-Dfoo=", so changing the value replaces the old line.
            option.startsWith("-D") -> option.substringBefore('=') + "="
            option.startsWith("-Xmx") || option.startsWith("-Xms") || option.startsWith("-Xss") -> option.take(4)
            // "-XX:+UseG1GC" and "-XX:-UseG1GC" both key to "-XX:UseG1GC".
            // "-XX:MaxMetaspaceSize=512m" keys to "-XX:MaxMetaspaceSize".
            option.startsWith("-XX:") -> "-XX:" + option.removePrefix("-XX:").trimStart('+', '-').substringBefore('=')
            else -> option
        }

        // The list is copied, so later edits never touch the caller's list.
        fun fromList(options: List<String>) = VmOptionsEditor(options.map { it.trim() }.toMutableList())

        // Blank lines are dropped during parsing.
        fun fromString(content: String) = fromList(content.lines().filter { it.isNotBlank() })

        /** A missing file gives an empty editor. */
        fun readVmOptions(file: File) = fromString(if (file.isFile) file.readText() else "")
    }
}
