/*
 * Downloads the localization for each value of the remote feed flow. Because it uses
 * collectLatest, a newer feed cancels a download that is still running for an older one.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.i18n.I18nManager

import kotlinx.coroutines.flow.collectLatest

/**
 * Downloads the localization for each remote feed update.
 */
class RemoteFeedWatcher(
    private val remotes: RemoteApplications,
    private val i18n: I18nManager,
    private val downloadManager: DownloadManagerImpl,
    private val accountManager: AccountManagerImpl
) {
    /** Watch for feed updates. */
    suspend fun watch() = remotes.remoteFeed.collectLatest {
        // A fresh updater is built for each feed value. It holds no state beyond its three
        // dependencies.
        FeedLocalizationUpdater(
            i18n,
            downloadManager,
            accountManager
        ).update(it)
    }
}
