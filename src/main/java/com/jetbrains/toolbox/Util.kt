/*
 * Small shared helpers: hex-encoding bytes, formatting sizes in binary units, case-insensitive
 * substring filtering, and a shutdown routine that tries to send analytics before ending the
 * process.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.system.exitProcess

fun ByteArray?.toHex(): String =
    this?.joinToString(separator = "") { byte ->
        val hex = Integer.toHexString(byte.toInt() and 0xFF)
        // Pads single-digit hex so every byte yields two characters, e.g. 0x0A gives "0a"; a null
        // array yields "".
        if (hex.length == 2) hex else "0$hex"
    } ?: ""


fun humanFileSize(bytes: Long, precision: Int = 0): String =
    humanMemorySize(bytes.toDouble(), precision)

fun humanMemorySize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    var value = volume
    val suffix = if (withSpace) listOf(" bytes", " KB", " MB", " GB") else listOf("", "k", "m", "g")
    for (s in suffix) {
        // Each pass divides by 1024, e.g. 1536 bytes with precision 0 becomes 1.5 and formats as
        // "2 KB".
        if (value < 1024) {
            return "%.${precision}f".format(value) + s
        }
        value /= 1024
    }
    // Values still at or above 1024 after the last listed unit all end in TB, with no higher unit.
    return "%.${precision}f".format(value) + if (withSpace) " TB" else "t"
}

/**
 * Performs graceful shutdown with [reason]
 * Will terminate process with System.exit
 * Will report statistics before that
 */
suspend fun exitGracefully(statisticsManager: StatisticsManager, reason: String): Nothing =
    withContext(SupervisorJob() + Dispatchers.IO) {
        Logger.info("Shutting down. Reason: $reason")
        // Runs the dump as a child coroutine and swallows any failure, so a broken analytics send
        // cannot stop the shutdown.
        launch {
            try {
                statisticsManager.forcedDumpJBAnalytics()
            } catch (e: Throwable) {
                // ignore
            }
        }
        // The fixed one-second wait is the only time the dump gets; the process exits whether or
        // not it finished.
        delay(1000)
        exitProcess(0)
    }

/**
 * An empty filter matches every value.
 */
fun valueMatches(value: String, filter: String) = filter.isEmpty() || value.contains(filter, ignoreCase = true)
