/*
 * Picks a per-platform logs directory and prunes a log folder by deleting this process's crash
 * files, memory dumps past the two newest, and files over fourteen days old; any other failure
 * becomes a warning.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import java.time.Duration
import java.time.Instant
import org.tinylog.kotlin.Logger

val logsDirectory = if (OS.isMac) StandardPaths.home / "Library" / "Logs" / "JetBrains" / "Toolbox"
                        else StandardPaths.appLocalDataLocationFile / "logs"

fun cleanupLogsFolder(dir: File) {
    runCatching {
        (dir / "toolbox-oom-${ProcessHandle.current().pid()}.hprof").delete()
        (dir / "toolbox-error-${ProcessHandle.current().pid()}.log").delete()
    }

    // Built from logsDirectory, not dir, so the exclusion only matches when dir is that folder.
    val toolboxLog = (logsDirectory / "toolbox.log").canonicalPath
    try {
        // The main log and files sharing its path prefix are never touched
        val allLogFiles = dir.walkBottomUp()
            .filterNot { it.canonicalPath.startsWith(toolboxLog) }
            .map {
                (it to runCatching {
                    // A timestamp read that throws counts as now, which keeps that file out of the
                    // age pass.
                    Instant.ofEpochMilli(it.lastModified())
                }.getOrElse { Instant.now() })
            }
        // Keep only the two newest memory dumps
        allLogFiles.filter { it.first.name.endsWith(".hprof") }
            .sortedByDescending { it.second }
            .drop(2)
            .forEach {
                Logger.info("Removing stale memory dump: ${it.first}...")
                runCatching { it.first.delete() }
            }

        // Anything older than two weeks goes
        allLogFiles.filter { Duration.between(it.second, Instant.now()) > Duration.ofDays(14) }
            .forEach {
                Logger.info("Removing stale file under logs: ${it.first}...")
                runCatching { it.first.delete() }
            }
    } catch (t: Throwable) {
        Logger.warn(t, "Failed to cleanup logs dir. ${t.message}")
    }
}
