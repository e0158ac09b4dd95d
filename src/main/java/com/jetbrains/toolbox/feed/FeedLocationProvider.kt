/*
 * Builds the feed locations to download. feeds() turns two or three fixed paths into remote
 * locations and then appends an optional preview feed. When the internal useStaging setting is on,
 * each path goes to the staging host with the JBA authenticator. Otherwise each path goes to the
 * download host and passes through linkUpdater. feedsFromResources() returns bundled feed names
 * instead of URLs.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Instant

class FeedLocationProvider(
    private val userId: String,
    private val linkUpdater: LinkUpdater,
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager
) {

    /**
     * Return list of all feed URLs.
     */
    fun feeds(): List<FeedLocation> {
        // On machines other than Mac ARM, takeIf yields null and listOfNotNull drops it, so the
        // list holds two paths there and three on Mac ARM.
        val remote = listOfNotNull(
            "/public-feed.feed.xz.signed?uuid=${userId}&build=Toolbox-${Build.buildNumber}",
            "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm },
            "/thirdparty-feed.feed.xz.signed",
        )
            .map { link ->
                if (settingsManager.settings.value.internal.useStaging) {
                    FeedLocation(
                        "https://secure.staging.toolbox.app/feeds/v1$link", AuthenticatorDefaults.JBA
                    )
                } else {
                    // Only production links pass through linkUpdater.updateIfNeeded, which may
                    // return a different location than the one built here.
                    FeedLocation("https://download.jetbrains.com/toolbox/feeds/v1$link").let(linkUpdater::updateIfNeeded)
                }
            }
        return remote + previewFeed()
    }

    private fun previewFeed(): List<FeedLocation> {
        val jba = accountManager.jba
        // The preview feed is added only while a JBA account is active and the stored skip-until
        // time, in epoch milliseconds, is already past.
        return if (jba.activeAccount.value != null && storageManager.storage.value.skipUpdatePreviewFeedUntil < Instant.now().toEpochMilli()) {
            listOf(FeedLocation("https://preview.feed.toolbox.app/feeds/v1/preview.feed.xz.signed", AuthenticatorDefaults.JBA, true))
        } else emptyList()
    }

    fun feedsFromResources(): List<String> {
        return listOfNotNull(
            "/release.feed.xz.signed",
            "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm },
            "/android-studio.feed.xz.signed"
        )
    }
}
