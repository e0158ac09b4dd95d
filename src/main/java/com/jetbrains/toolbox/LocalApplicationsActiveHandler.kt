/*
 * Turns application lifecycle events into per-channel history: install, update and rollback append
 * an entry to the channel's history, while removal deletes the channel's whole entry from the
 * holder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
    private val settings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder
) {
    fun onAppInstalled(item: LocalFeedItem) {
        historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Install)
    }

    fun onAppRemoved(item: LocalFeedItem) {
        historyHolder.deleteEntry(item.channel)
    }

    fun onAppUpdate(newActiveItem: LocalFeedItem) {
        historyHolder.getHistory(newActiveItem.channel).addHistoryEntry(newActiveItem, HistoryAction.Update)
    }

    /**
     * The entry is filed under the target item's channel; instant true, the default, records
     * Rollback, and false records Downgrade.
     */
    fun onAppRollback(rollbackFrom: LocalFeedItem, rollbackTo: LocalFeedItem, instant: Boolean = true) {
        historyHolder.getHistory(rollbackTo.channel).addHistoryEntry(
            rollbackTo,
            if (instant) HistoryAction.Rollback else HistoryAction.Downgrade
        )
    }
}
