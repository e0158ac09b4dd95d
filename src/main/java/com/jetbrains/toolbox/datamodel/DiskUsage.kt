/*
 * Byte totals for old builds and the download cache, plus leftover IDE directories; all default to
 * empty.
 */
package com.jetbrains.toolbox.datamodel

data class DiskUsage(
    val oldBuildsBytes: Long = 0,
    val downloadCacheBytes: Long = 0,
    val leftoverIDEDirectoryInfo: List<LeftoverIDEDirectoryInfo> = emptyList()
)
