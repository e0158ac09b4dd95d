package com.jetbrains.toolbox

import java.io.File

/**
 * True for a directory with no entries; false for a file or a missing path.
 */
fun File.isEmptyDirectory(): Boolean = isDirectory && list().isNullOrEmpty()

/**
 * Shows a path under the home directory as "~/…".
 */
fun String.getPresentablePath(): String {
    val home = StandardPaths.home.absolutePath
    return if (this == home || startsWith(home + File.separator)) "~" + removePrefix(home) else this
}

/**
 * The detected Visual Studio of this type, preferring the default (hive-less) instance.
 */
fun List<LocalFeedItem>.findVsFeedItem(type: com.jetbrains.toolbox.feed.ApplicationType): LocalFeedItem? =
    filter { it.applicationType == type }.let { items -> items.firstOrNull { VisualStudio.getHive(it).isEmpty() } ?: items.firstOrNull() }
