/*
 * Decides whether a feed entry's OS name fits the platform this runs on.
 */
@file:JvmName("ApplicationFeedJSONLoaderKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteOs

/**
 * On Linux only the Linux serial name passes; on a platform none of the three checks match, every
 * name passes.
 */
internal fun acceptOS(os: String): Boolean {
    return when {
        OS.isWindows && os != RemoteOs.Windows.serialName -> false
        OS.isLinux && os != RemoteOs.Linux.serialName -> false
        OS.isMac && os != RemoteOs.MacOs.serialName -> false
        else -> true
    }
}
