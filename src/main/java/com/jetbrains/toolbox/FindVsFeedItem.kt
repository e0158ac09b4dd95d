package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * The detected Visual Studio of this type, preferring the default (hive-less) instance.
 */
fun List<LocalFeedItem>.findVsFeedItem(type: ApplicationType): LocalFeedItem? =
    filter { it.applicationType == type }.let { items -> items.firstOrNull { VisualStudio.getHive(it).isEmpty() } ?: items.firstOrNull() }
