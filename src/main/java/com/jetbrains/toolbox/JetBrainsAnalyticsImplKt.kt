/*
 * Builds operating-system labels for statistics from the OS flags and, on Linux, from the
 * os-release info, and maps a keychain backend string to a FusEnums value. The labels are
 * top-level vals, so each is computed once.
 */
@file:JvmName("JetBrainsAnalyticsImplKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums

internal val OSforStatistics = when {
    OS.isLinux -> "Linux"
    OS.isMac -> "Mac OS X"
    OS.isWindows -> "Windows"
    else -> "unknown"
}

/**
 * On Linux this is "Linux/" plus the lowercased distribution name, with trim applied only to the
 * ends of the joined string.
 */
internal val OSFlavorForStatistics = when {
    OS.isLinux -> {
        val info = linuxOsReleaseInfo
        "$OSforStatistics/${info.name.lowercase()}".trim()
    }

    else -> {
        OSforStatistics
    }
}

internal val OSVersionForStatistics = when {
    OS.isLinux -> {
        linuxOsReleaseInfo.version.trim()
    }

    OS.isMac || OS.isWindows -> {
        System.getProperty("os.version")
    }

    else -> {
        ""
    }
}

/**
 * Any backend string outside these three yields null.
 */
internal fun Keychain.keychainBackend() = when (backend) {
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    else -> null
}
