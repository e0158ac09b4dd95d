package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.i18n.I18nManager

/**
 * Downloads localized strings.
 */
class FeedLocalizationUpdater(
    private val i18n: I18nManager,
    private val downloadManager: DownloadManagerImpl,
    private val accountManager: AccountManagerImpl
) {
    /** Download the localization. */
    suspend fun update(feed: RemoteFeed) = i18n.downloadFeedLocalization(
        feed,
        downloadManager,
        accountManager
    )
}
