/*
 * Picks a scanner for the current OS and runs it over the remote feed's items, returning an empty
 * list on any other system.
 */
package com.jetbrains.toolbox


open class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
    open fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> =
        remoteApplications.remoteFeed.value.items.let {
            when {
                OS.isWindows -> DetectedApplicationsScannerWindows(locals)
                OS.isMac -> DetectedApplicationsScannerMac(locals)
                OS.isLinux -> DetectedApplicationsScannerLinux(locals)
                else -> return emptyList()
            }.start(it)
        }
}
