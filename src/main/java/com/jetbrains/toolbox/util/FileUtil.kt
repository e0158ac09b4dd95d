/*
 * Thin wrappers over java.io.File helpers that turn a false result into an IOException, plus a
 * directory size lookup that gives null instead of throwing.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.getDirectoryInfo
import java.io.File
import java.io.IOException

/**
 * File operations that throw on failure instead of returning false.
 */
object FileUtil {
    fun delete(file: File) {
        // A missing file is not an error, and a directory is removed together with its contents.
        if (file.exists() && !file.deleteRecursively()) throw IOException("Failed to delete $file")
    }

    fun mkdirs(dir: File) {
        // Succeeds at once when the directory already exists.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Failed to create $dir")
    }

    fun copy(from: File, to: File) {
        // Existing targets are overwritten rather than treated as a failure.
        if (!from.copyRecursively(to, overwrite = true)) throw IOException("Failed to copy $from to $to")
    }

    /** Null when the directory is missing or cannot be read. */
    fun directorySize(dir: File): DirectoryInfo? = if (dir.isDirectory) runCatching { getDirectoryInfo(dir) }.getOrNull() else null
}
