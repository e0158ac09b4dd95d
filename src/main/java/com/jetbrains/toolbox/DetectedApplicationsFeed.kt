package com.jetbrains.toolbox

import com.jetbrains.toolbox.OS.isLinux
import com.jetbrains.toolbox.OS.isMac
import com.jetbrains.toolbox.OS.isWindows

open class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
    /**
     * Picks a scanner for the current OS and feeds it the current remote feed items. On any other
     * OS the result is empty and no scan runs.
     */
    open fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> =
        remoteApplications.remoteFeed.value.items.let {
            when {
                isWindows() -> DetectedApplicationsScannerWindows(locals)
                isMac() -> DetectedApplicationsScannerMac(locals)
                isLinux() -> DetectedApplicationsScannerLinux(locals)
                else -> return emptyList()
            }.start(it)
        }
}
