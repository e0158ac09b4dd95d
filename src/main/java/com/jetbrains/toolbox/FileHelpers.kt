/*
 * Stateless file and path helpers: moving directories across file systems, summing a directory's
 * size and times, keeping feed paths inside an install root, and reading .desktop files and URI
 * queries into string maps in which a later duplicate overwrites an earlier one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.Base64

/**
 * Moves a file or directory, creating the target's parent folders: a rename where possible, else a recursive
 * copy that keeps the files' attributes (the launchers' exec bits) and a delete of the source.
 */
fun moveFile(from: File, to: File) {
    to.parentFile?.mkdirs()
    try {
        // ATOMIC_MOVE throws an IOException when a plain rename isn't possible, such as across
        // file systems, and that leads to the copy below.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE)
    } catch (e: IOException) {
        // Top-down order yields each directory before its contents, so its folder exists by the
        // time they are copied; an entry already present at the target makes the copy throw.
        from.walkTopDown().forEach { Files.copy(it.toPath(), to.resolve(it.relativeTo(from)).toPath(), StandardCopyOption.COPY_ATTRIBUTES) }
        if (!from.deleteRecursively()) throw IOException("Failed to delete $from after copying it to $to", e)
    }
}

/**
 * Total size of the regular files under [dir], with the latest modification and access times found.
 */
fun getDirectoryInfo(dir: File): DirectoryInfo {
    var size = 0L
    var modified = Instant.EPOCH
    var accessed = Instant.EPOCH
    // Entries whose attributes can't be read, such as ones deleted during the walk, are skipped;
    // when none can be read, both times stay at EPOCH.
    dir.walkTopDown().forEach { f ->
        val attrs = runCatching { Files.readAttributes(f.toPath(), BasicFileAttributes::class.java) }.getOrNull() ?: return@forEach
        if (attrs.isRegularFile) size += attrs.size()
        // Directories count toward the latest times but not toward the size.
        modified = maxOf(modified, attrs.lastModifiedTime().toInstant())
        accessed = maxOf(accessed, attrs.lastAccessTime().toInstant())
    }
    return DirectoryInfo(size, modified, accessed)
}

/**
 * Resolves [relative] (a feed's command or entry point) under [root]; a path leading out of [root] is refused.
 */
fun getPathUnderRootDirectory(root: File, relative: String): File {
    // canonicalFile resolves "..", "." and symbolic links, so "../x" is checked by where it really
    // leads.
    val file = File(root, relative).canonicalFile
    val rootPath = root.canonicalFile
    // File.startsWith compares whole path components, so /opt/tool2 is not under /opt/tool; the
    // root itself is allowed.
    if (file != rootPath && !file.startsWith(rootPath)) throw IOException("Path '$relative' is outside of $root")
    return file
}

/**
 * The .app bundle at [dir] or directly inside it.
 */
fun getMacAppUnderDirectory(dir: File): File {
    if (dir.name.endsWith(".app")) return dir
    // When there are several bundles, the alphabetically first wins; listFiles gives null when dir
    // is not a readable directory, and that also ends in the exception.
    return dir.listFiles { f -> f.isDirectory && f.name.endsWith(".app") }?.minByOrNull { it.name }
        ?: throw IOException("No .app bundle found in $dir")
}

/**
 * Keys and values of the [Desktop Entry] group of a .desktop file; comments and other groups are skipped.
 */
fun File.parseDesktopFile(): Map<String, String> {
    val result = linkedMapOf<String, String>()
    var group: String? = null
    readLines().map { it.trim() }.forEach { line ->
        when {
            line.isEmpty() || line.startsWith("#") -> {}
            line.startsWith("[") && line.endsWith("]") -> group = line.substring(1, line.length - 1)
            // Keys before any group header are ignored; the split is at the first '=', so a value
            // may itself contain '='.
            group == "Desktop Entry" && '=' in line -> result[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
        }
    }
    return result
}

/**
 * The extension and this wrapper would share one static JVM signature, so this one gets another
 * JVM name.
 */
@JvmName("parseDesktopFileOf")
fun parseDesktopFile(file: File): Map<String, String> = file.parseDesktopFile()

/**
 * Decoded query parameters of [this] URI; for a repeated name the last value wins.
 */
fun URI.parseQuery(): Map<String, String> =
    rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        // A piece without '=' gets an empty value, and '+' decodes to a space: "a=1&b&a=2" gives
        // a=2 and b as an empty string.
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

@JvmName("parseQueryOf")
fun parseQuery(uri: URI): Map<String, String> = uri.parseQuery()

/**
 * replaceRestrictedCharsAndTruncate trims both before and after the cut, so no edge space remains:
 * " a:b " gives "a_b".
 */
private const val MaxFileNameLength = 128

/**
 * Makes a tool's display name usable as a file name: characters that file systems forbid become '_', and
 * the result is cut to [MaxFileNameLength] characters.
 */
fun replaceRestrictedCharsAndTruncate(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim().take(MaxFileNameLength).trimEnd()

/**
 * True for a directory with no entries; false for a file or a missing path.
 */
fun File.isEmptyDirectory(): Boolean = isDirectory && list().isNullOrEmpty()

/**
 * Shows a path under the home directory, or under the IDEs' \$USER_HOME\$ macro, as "~/…".
 */
fun String.getPresentablePath(): String {
    val home = StandardPaths.home.absolutePath
    // The separator check keeps /home/al from matching /home/alice; "/home/al/x" becomes "~/x".
    return if (this == home || startsWith(home + File.separator)) "~" + removePrefix(home)
    else if (startsWith("\$USER_HOME\$")) "~" + removePrefix("\$USER_HOME\$") else this
}


/**
 * The PNG icon embedded in a Windows executable as a data URL; null when it has none or cannot be read.
 */
fun getIconUrlFromExe(exe: File): DataUrl? =
    runCatching { Win32Integration.extractIcon(exe) }.getOrNull()
        ?.let { DataUrl("data:image/png;base64," + Base64.getEncoder().encodeToString(it)) }
