/*
 * Creates a new, uniquely named directory in the system temp directory and returns its path.
 */
package com.jetbrains.toolbox

import kotlin.random.Random
import okio.FileSystem
import okio.Path

fun FileSystem.createTempDirectory(prefix: String): Path {
    val tmpDir = FileSystem.SYSTEM_TEMPORARY_DIRECTORY
    while (true) {
        // A taken name loops back to try another random suffix.
        val tmpPath = tmpDir.resolve("$prefix-${Random.nextLong()}")

        if (!exists(tmpPath)) {
            createDirectory(tmpPath)
            return tmpPath
        }
    }
}
