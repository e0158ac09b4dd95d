package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Fills usage-log fields for a skipped update: the product, the installed build and the skipped
 * build.
 */
internal class SkipUpdateLogAction(
    private val item: LocalFeedItem,
    private val local: ApplicationManagerModelLocalEntry,
    private val skipItem: RemoteFeedItem
) : (FusFieldDescriptions.ToolActionFromTo) -> Unit {

    override fun invoke(logParams: FusFieldDescriptions.ToolActionFromTo) {
        logParams.product = item.applicationType
        // The from value is the root item's build of the local entry, not of the feed item.
        logParams.from = local.rootItem.build
        logParams.to = skipItem.build
    }

}
