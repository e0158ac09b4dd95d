/*
 * Collects the remote feed items of one application type and picks a root item to represent them.
 * Callers add items with includeRemoteItem and record installed builds, then call sortItems to
 * choose the root and order the list. Until sortItems runs, the root is the constructor's item.
 * toJSON flattens this state into a model, and that model also drives equality and hashing.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByNameAndVersion
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByQualityAndVersion
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByVersion
import com.jetbrains.toolbox.feed.logic.isValid
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.feed.logic.qualityOrder

class ApplicationManagerModelRemoteEntry(item: RemoteFeedItem) {

  private val myApplicationType: ApplicationType

  private var myRootItem: RemoteFeedItem

  private val myAllRemoteItems: MutableList<RemoteFeedItem>

  private val myPatches: MutableMap<BuildNumber, InstallPatchSequence>

  private val myInstalledBuilds: MutableSet<BuildNumber>

  init {
    myApplicationType = item.applicationType
    myRootItem = item

    myAllRemoteItems = mutableListOf()
    myPatches = mutableMapOf()
    myInstalledBuilds = mutableSetOf()

    includeRemoteItem(item)
  }

  val rootItem: RemoteFeedItem get() = myRootItem

  val applicationType: ApplicationType get() = myApplicationType

  val remoteItems: List<RemoteFeedItem> get() = myAllRemoteItems

  /**
   * Items of another application type are refused with false. Duplicates are not checked, so an
   * item added twice is listed twice.
   */
  fun includeRemoteItem(item: RemoteFeedItem): Boolean {
    if (myApplicationType != item.applicationType) {
      return false
    }

    myAllRemoteItems.add(item)
    return true
  }
  fun markInstalledBuild(build: BuildNumber) {
    myInstalledBuilds.add(build)
  }

  fun sortItems() {
    // The root becomes the greatest item by quality, then by version. The elvis return only guards
    // an empty list, and the constructor's own item already prevents one.
    myRootItem = myAllRemoteItems.maxWithOrNull(compareRemoteFeedItemByQualityAndVersion) ?: return
    myAllRemoteItems.sortWith(compareRemoteFeedItemByVersion)
  }

  fun findInstallItem(targetChannel: LocalChannel?, applicationType: ApplicationType, build: BuildNumber): InstallItem? = myAllRemoteItems.firstOrNull {
    it.applicationType == applicationType && it.build == build
  }?.let { findInstallItem(targetChannel, it) }

  /**
   * The patch sequence is null when no entry exists for the item's build.
   */
  fun findInstallItem(targetChannel: LocalChannel?, item: RemoteFeedItem): InstallItem =
    InstallItem(targetChannel, item, myPatches[item.build])

  // Best-quality item not older than the given build; null when that item is the given build itself.
  fun findReinstallItem(build: BuildNumber): RemoteFeedItem? {
    // Items are scanned in list order. A candidate replaces the current best unless the best is
    // valid with a quality order no greater than the candidate's, or the candidate is older than
    // build. For example, with build 5 and builds 4, 6 and 7 of quality order 1, 2 and 1: 4 is
    // skipped, 6 is taken, and 7 replaces a valid 6, so 7 is returned.
    return myAllRemoteItems
      .asSequence()
      .fold(null as RemoteFeedItem?) { currentBest, candidate ->
        return@fold if (currentBest?.let { currentBest.isValid() && currentBest.qualityOrder() <= candidate.qualityOrder() } == true ||
                        build > candidate.build) {
          currentBest
        }
        else {
          candidate
        }
      }.takeUnless {
        it?.build == build
      }
  }


  /**
   * isInstalled is always false here. stable is the item with the lowest quality order, falling
   * back to the root.
   */
  fun toJSON(): ApplicationManagerModelRemoteEntryModel {
    val rootItem = rootItem
    return ApplicationManagerModelRemoteEntryModel(
      feedItem = ApplicationManagerModelRemoteFeedItem.fromFeedItem(rootItem),
      isInstalled = false,
      name = rootItem.name,
      versions = remoteItems.toList(),
      installedBuilds = myInstalledBuilds.toList(),
      stable = ToolOpenItem.fromFeedItem(myAllRemoteItems.minByOrNull { it.quality.orDefault().order } ?: myRootItem)
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other !is ApplicationManagerModelRemoteEntry) {
      return false
    }
    // Entries compare by their snapshots, so each call builds two models.
    return toJSON() == other.toJSON()
  }

  override fun hashCode(): Int = toJSON().hashCode()


  companion object {
    // Sorts by the root item's order value in ascending order and breaks ties by name and version.
    val compareForFeed = Comparator<ApplicationManagerModelRemoteEntry> { o1, o2 ->
      val orderO1 = o1.rootItem.orderValue
      val orderO2 = o2.rootItem.orderValue
      if (orderO1 == orderO2) {
        compareRemoteFeedItemByNameAndVersion.compare(o1.rootItem, o2.rootItem)
      }
      else {
        orderO1 - orderO2
      }
    }

  }
}
