/*
 * Tracks which build of an application is active and which earlier build can be rolled back to,
 * using an installation history kept as JSON in one file. The constructor reads the file once to
 * derive both builds. addHistoryEntry rewrites the file and recomputes them, while rollbackItem
 * re-reads the file on each access. The lookup methods match these builds against items passed in
 * by the caller.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import java.time.Instant
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryImpl(
    private val myHistoryFilePath: File
) : ApplicationHistory {

    /**
     * The active build is the build of the last history entry, and is null when the history is
     * empty; both fields change only in init and addHistoryEntry.
     */
    private var myActiveBuild: BuildNumber?
    private var myPreviousBuild: BuildNumber?

    init {
        val usedHistory = loadHistory(myHistoryFilePath).history
        myActiveBuild = usedHistory.lastOrNull()?.item?.build

        val previous = findPreviousEntry(usedHistory, myActiveBuild)

        myPreviousBuild = previous?.item?.build
    }

    override fun addHistoryEntry(
        item: LocalFeedItem,
        action: HistoryAction,
        now: Instant,
    ) {
        // An Install discards the existing history, so the file then holds only this entry, and
        // findPreviousEntry, which looks only at Update entries, finds no previous build.
        val history = when (action) {
            HistoryAction.Install -> InstallationHistory() // enforce one item in the history
            else                  -> loadHistory(myHistoryFilePath)
        }
        history.history.add(
            InstallationHistoryEntry(
                action = action,
                item = item.feedItem,
                timestamp = now.toISOString(),
            )
        )
        myActiveBuild = item.build
        myPreviousBuild = findPreviousEntry(history.history, myActiveBuild)?.item?.build

        try {
            saveHistory(myHistoryFilePath, history)
        } catch (t: Throwable) {
            Logger.error("Failed to write $myHistoryFilePath: ${t.message}")
        }
    }

    /**
     * Takes the entry just before the last Update for build; if that entry has expired or has the
     * active build, it searches again for that entry's build within the earlier part. Example:
     * Updates A, B, C with build C and B expired leads to a search for B in [A, B], which gives A.
     */
    private fun findPreviousEntry(history: List<InstallationHistoryEntry>, build: BuildNumber? = myActiveBuild): InstallationHistoryEntry? {
        val currentBuildItemIdx = history.indexOfLast { entry -> entry.action == HistoryAction.Update && build?.equals(entry.item.build) == true }
        // -1 means there is no matching Update, and 0 means nothing comes before it.
        if (currentBuildItemIdx <= 0) {
            return null
        }

        val previousEntry = history[currentBuildItemIdx - 1]

        // expires is read in the system default time zone, and an expiry equal to now counts as
        // expired.
        return if (previousEntry.item.expires != null && previousEntry.item.expires.toInstant(TimeZone.currentSystemDefault()) <= Clock.System.now() || previousEntry.item.build == myActiveBuild) {
            findPreviousEntry(history.subList(0, currentBuildItemIdx), previousEntry.item.build)
        } else {
            previousEntry
        }
    }

    override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        // Fewer than two items on disk yields null even when one of them has the previous build.
        if (feedItemsFromDisk.size < 2) {
            return null
        }

        // search in the disk for a new eligible item for rollback
        return feedItemsFromDisk.firstOrNull { feedItem ->
            myPreviousBuild?.let {
                it == feedItem.build
            } ?: false
        }
    }

    override val rollbackItem: RemoteFeedItem? get() {
        // Returns the feed item of the earliest entry with the previous build, or null when there
        // is no previous build or no such entry.
        val usedHistory = loadHistory(myHistoryFilePath).history

        return usedHistory.firstOrNull { historyEntry ->
            myPreviousBuild?.let {
                it == historyEntry.item.build
            } ?: false
        }?.item
    }

    override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        val channelItems = feedItemsFromDisk
            .map { it.channel }
            .toSet()
        // A channel mismatch, including an empty list, is only logged, and the method goes on.
        if (channelItems.size != 1) {
            Logger.error(
                Exception("getActiveItem is supposed to be called only with LFIs from the same channel, but ${channelItems.size} found!"),
                feedItemsFromDisk.joinToString()
            )
        }
        val activeItem = feedItemsFromDisk.firstOrNull { feedItem ->
            myActiveBuild?.let {
                it == feedItem.build
            } ?: false
        }

        // Falls back to the first item when none has the active build; first() throws
        // NoSuchElementException on an empty list.
        return activeItem ?: feedItemsFromDisk.first()
    }

    private fun loadHistory(path: File): InstallationHistory {
        return try {
            jsonx.decodeFromString(InstallationHistory.serializer(), path.readText())
        } catch (e: Throwable) {
            val h = InstallationHistory()
            saveHistory(path, h)
            Thread.sleep(10)
            h
        }
    }

    private fun saveHistory(path: File, hist: InstallationHistory) {
        try {
            path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), hist))
        } catch (t: Throwable) {
            Logger.warn("Failed to write history: ${t.message}")
        }
    }
}
