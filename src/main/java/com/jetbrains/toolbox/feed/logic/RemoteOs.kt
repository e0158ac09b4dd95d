/*
 * Maps the running OS, as reported by JNA, to a RemoteOs; anything other than Windows or macOS
 * counts as Linux.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.RemoteOs
import com.sun.jna.Platform

val currentRemoteOs: RemoteOs
    get() = when {
        Platform.isWindows() -> RemoteOs.Windows
        Platform.isMac() -> RemoteOs.MacOs
        else -> RemoteOs.Linux
    }
