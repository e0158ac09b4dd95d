package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking

abstract class OSLinks(protected val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {
    /**
     * Get what symlink a [LocalFeedItem] needs to make system integration work.
     */
    protected abstract fun getItemHelperPathImpl(
        item: LocalFeedItem,
        baseName: String,
    ): String

    /**
     * The part of the symlink which refers to a [LocalFeedItem];
     * allows the application to override the name.
     */
    protected open fun getItemLinkName(item: LocalFeedItem): String = item.feedItem.name

    /**
     * Retrieves the user-provided name if any, or an empty string.
     */
    protected fun getCustomName(item: LocalFeedItem): String {
        // Blocks the calling thread until the channel settings load; a missing settings record or
        // a null custom name both give an empty string.
        return runBlocking {
            channelSettings.loadChannelSettings(item)?.customName
        } ?: ""
    }

    /**
     * Computes the helper path and records it in the install directory,
     * so the same path can be retrieved later even if the link name changes.
     */
    protected fun storeItemHelperPath(item: LocalFeedItem): String {
        val path = getItemHelperPathImpl(item, getItemLinkName(item))
        // The record lives in the install directory, so it goes away with that directory.
        val itemHelperPathHolder = getItemHelperPathHolder(File(item.installDir))
        itemHelperPathHolder.writeText(path)
        return path
    }


    /**
     * Returns the recorded helper path and removes the record.
     * If no usable record exists, the generated name is used instead.
     */
    protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
        val itemHelperPathHolder = getItemHelperPathHolder(File(item.installDir))
        // The size cap keeps an oversized or unrelated file from being read as a path; anything at
        // or above 1024 bytes falls back to the computed path.
        val file = if (itemHelperPathHolder.exists() && itemHelperPathHolder.length() < 1024) {
            itemHelperPathHolder.readText()
        } else {
            getItemHelperPathImpl(item, getItemLinkName(item))
        }
        // The record is deleted on every retrieval, so a second call recomputes the path from the
        // current link name.
        itemHelperPathHolder.delete()
        return file
    }

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        val applicationDir = baseImageFeedItem.applicationDir
        // Both the path record and the feed item file are dropped before patching.
        val itemHelperPathHolder = getItemHelperPathHolder(applicationDir)
        itemHelperPathHolder.delete()

        val feedItemFile = LocalFeedItem.getFeedItemFile(applicationDir)
        if (feedItemFile.exists()) {
            feedItemFile.delete()
        }
    }

    private fun getItemHelperPathHolder(dir: File) = File(dir, ".symlink")

    /**
     * Removes the links installed by this handler; does nothing by default.
     */
    open fun cleanupOsLinks() {
        return
    }
}
