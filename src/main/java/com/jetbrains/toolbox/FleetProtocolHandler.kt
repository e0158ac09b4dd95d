/*
 * Builds the per-user Fleet directory path for the current OS, using a Library folder on macOS and
 * an environment variable with a home-relative fallback on Windows and Linux; any other OS throws.
 */
package com.jetbrains.toolbox

import kotlin.text.startsWith

internal fun platformPath(
    macDir: String,
    winVar: String,
    winSub: String,
    xdgVar: String,
    xdgDfl: String,
    xdgSub: String
): String {
    val homeDir = System.getProperty("user.home")
    return when {
        OS.isMac -> "$homeDir/Library/$macDir/JetBrains/Fleet"
        OS.isWindows -> {
            // An unset or empty variable falls back to AppData\Local when the variable name starts
            // with LOCAL, otherwise to AppData\Roaming.
            val appdir = System.getenv(winVar).takeUnless { it.isNullOrEmpty() } ?: (homeDir + "\\AppData\\" + (if (winVar.startsWith("LOCAL")) "Local" else "Roaming"))
            "$appdir\\JetBrains\\Fleet" + (if (winSub.isNotEmpty()) "\\$winSub" else "")
        }
        OS.isLinux -> {
            val appdir = System.getenv(xdgVar).takeUnless { it.isNullOrEmpty() } ?: "$homeDir/$xdgDfl"
            "$appdir/JetBrains/Fleet" + (if (xdgSub.isNotEmpty()) "/$xdgSub" else "")
        }
        else -> error("Unknown OS")
    }
}
