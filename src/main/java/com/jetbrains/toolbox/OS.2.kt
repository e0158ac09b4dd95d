/*
 * Expands environment-variable references in path strings and detects the Linux distribution.
 * expandEnvironmentVariables runs two regex passes, first %NAME% and then $NAME or $NAME$, and
 * resolves each match through resolveEnvironmentVariable. That resolver falls back to XDG defaults
 * under StandardPaths.home, and otherwise keeps the reference text as it was. linuxOsReleaseInfo
 * reads the first usable release file once, lazily, and caches the result.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

fun expandEnvironmentVariables(path: String): String {
    val variableReference = Regex("%([A-Za-z0-9_]+)%")
    val referenceWithoutPercentSigns = Regex("\\$([A-Za-z0-9_]+)\\$?")

    var result = variableReference.replace(path) {
        resolveEnvironmentVariable(it.groupValues[1], it.value)
    }

    // The second pass works on the output of the first, so a value substituted for %X% that itself
    // contains $Y is expanded too.
    result = referenceWithoutPercentSigns.replace(result) {
        resolveEnvironmentVariable(it.groupValues[1], it.value)
    }

    return result
}

private fun resolveEnvironmentVariable(name: String, s: String): String {
    if (OS.isWindows && name == "HOME") {
        // On Windows, HOME resolves to the user profile directory
        return System.getenv("USERPROFILE")
    }

    // Lookup order is the real environment, then the XDG default, then the untouched match text.
    // For example, with XDG_CONFIG_HOME unset, "%XDG_CONFIG_HOME%/app" becomes the absolute path
    // of home/.config followed by /app.
    return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: return s
}

private fun defaultEnvironmentVariableValue(name: String): String? = when (name) {
    "XDG_CACHE_HOME" -> StandardPaths.home / ".cache"
    "XDG_DATA_HOME" -> StandardPaths.home / ".local" / "share"
    "XDG_CONFIG_HOME" -> StandardPaths.home / ".config"
    else -> null
}?.absolutePath

val UnknownLinuxDistro = LinuxDistro("unknown", "")

val linuxOsReleaseInfo: LinuxDistro by lazy {
    // Each LinuxDistro here holds regex patterns rather than values, and group 1 of each pattern
    // is the name or the version; for example, VERSION_ID="22.04" gives "22.04".
    arrayOf(
        "/etc/os-release" to LinuxDistro("(?m)^NAME=\"([^\"]*)\"", "VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
        "/usr/lib/os-release" to LinuxDistro("(?m)^NAME=\"([^\"]*)\"", "VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
        "/etc/lsb-release" to LinuxDistro("DISTRIB_ID=\"([^\"]*)\"", "DISTRIB_RELEASE=\"((\\d+\\.?)*\\d+)\"")
    ).forEach { (filename, distro) ->
        File(filename).apply {
            if (exists()) {
                try {
                    // The first file that exists and can be read wins even when a pattern misses,
                    // which yields the name "unknown" or an empty version. A read or regex error
                    // moves on to the next file.
                    val contents = readText()
                    val nameMatcher = Regex(distro.name).find(contents)
                    val name = nameMatcher?.groupValues?.getOrNull(1) ?: "unknown"
                    val versionMatcher = Regex(distro.version).find(contents)
                    val version = versionMatcher?.groupValues?.getOrNull(1) ?: ""

                    Logger.info("Linux distribution according to $filename: $name $version")
                    return@lazy LinuxDistro(name, version)
                } catch (t: Throwable) {
                    // skip, try next variant
                }
            }
        }
    }
    UnknownLinuxDistro
}
