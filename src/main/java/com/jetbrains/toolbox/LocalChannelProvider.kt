/*
 * Declares how a LocalChannel is obtained for a directory, application type and id, and checked
 * for an ongoing install.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import java.io.File

interface LocalChannelProvider {
    fun getChannel(
        channelDirectory: File,
        applicationType: ApplicationType,
        channelId: String,
        isDetected: Boolean
    ): LocalChannel

    fun isInstalling(channel: LocalChannel): Boolean
}
