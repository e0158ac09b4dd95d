/*
 * Holds the local and remote application entries and answers queries over them, such as grouping
 * local entries for JSON output, counting default updates and looking up entries. Two successive
 * partitions put each local entry into exactly one of the manual, auto or local groups.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.feed.ApplicationType

class ApplicationManagerModel(val localEntries: List<ApplicationManagerModelLocalEntry>, val remoteEntries: List<ApplicationManagerModelRemoteEntry>) {
  /**
   * Convert into JSON model.
   */
  fun toJSON(pending: ApplicationPendingActions): ModelJson {
    // Entries whose local item is detected go to manual, whatever their settings say.
    val (manual, localAndAuto) = localEntries.partition { it.localItem.isDetected }
    // Of the rest, only settings with installedViaLink set to true mean auto; null settings or
    // false fall into local.
    val (auto, local) = localAndAuto.partition { it.getSettings()?.installedViaLink == true }

    return ModelJson(
      local = local.map { it.toJSON(pending) },
      auto = auto.map { it.toJSON(pending) },
      manual = manual.map { it.toJSON(pending) },
      remote = remoteEntries.map { it.toJSON() },
    )
  }

  fun getDefaultUpdatesCount(): Int {
    // Counts entries, not updates, so an entry adds at most one.
    return localEntries.count {
      it.getDefaultUpdateItem() != null
    }
  }

  /**
   * Get local entry for a specific application id and build channel id.
   */
  fun findLocalEntry(applicationType: ApplicationType, channelId: String): ApplicationManagerModelLocalEntry? {
    // Both type and channel must match; with duplicates the first in list order wins, and null
    // means no match.
    return localEntries.firstOrNull { localEntry ->
      localEntry.applicationType == applicationType && localEntry.getChannelId() == channelId
    }
  }

  /**
   * Get remote entry for a specific application id.
   */
  fun findRemoteEntry(applicationType: ApplicationType): ApplicationManagerModelRemoteEntry? {
    return remoteEntries.firstOrNull { remoteEntry -> remoteEntry.applicationType == applicationType }
  }

}
