/*
 * Models one local installation channel of an application: the installed items that belong to it,
 * the remote feed items that could update it, rollback and downgrade candidates taken from
 * history, and an update filter built from the channel settings. The constructor records the first
 * local item. Callers then feed it more local items, the root item, settings, history, remote
 * items, patches and open items, and finally read the state through toJSON and the getters.
 * setRootFeedItem must run before loadSettings, includeRemoteItem and toJSON, because they
 * dereference the root item with !!. loadSettings must run before includeRemoteItem, sortItems,
 * toJSON, equals and hashCode, because the lateinit remote filter is only assigned there.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationHistory
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.getPresentablePath
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.compareRemoteFeedItemByVersion
import com.jetbrains.toolbox.feed.logic.isBetterThan
import com.jetbrains.toolbox.feed.logic.isValid
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.feed.logic.orMax
import com.jetbrains.toolbox.feed.logic.qualityOrder
import com.jetbrains.toolbox.feed.logic.getSupersededTypes
import java.io.File
import java.time.Instant
import java.util.Locale
import org.tinylog.kotlin.Logger

class ApplicationManagerModelLocalEntry(item: LocalFeedItem) {

  private val item: LocalFeedItem
  private val myLocalChannel: LocalChannel
  private var myIsLegacyChannel: Boolean = false
  /**
   * Maps quality order to quality. A later entry with the same order overwrites the earlier one.
   * toJSON emits the entries in ascending order.
   */
  private val myQualityLevels: MutableMap<Int, ApplicationQuality> = mutableMapOf()
  private val myAllInstalledItems: MutableList<LocalFeedItem> = mutableListOf()

  var isInstalling: Boolean = false

  private var myExpiryDate: Instant = Instant.EPOCH
  private var myFallbackDate: Instant = Instant.EPOCH

  private var myRootFeedItem: LocalFeedItem? = null
  private var myDefaultUpdate: RemoteFeedItem? = null

  private lateinit var myRemoteFilter: LocalApplicationsFilter

  private var mySkippedUpdateItems: MutableList<RemoteFeedItem> = mutableListOf()

  private var index: Int = 0

  private var myPromoteUninstall: Boolean = false

  /**
   * Cleared when another channel's local item of the same application type is offered. toJSON
   * reads it for shouldDisambiguate.
   */
  private var myIsTheOnlyOfItsType = true


  private var mySettings: ChannelSettings? = null
  private var mySettingsModel = ToolSettingsModel()

  private var myInstantRollback: LocalFeedItem? = null
  private var myDowngrade: RemoteFeedItem? = null

  private var myDefaultUpdatePatches: InstallPatchSequence? = null

  private val myOpenItems: MutableList<LocalFeedItem> = mutableListOf()

  init {
    this.item = item
    this.myLocalChannel = this.item.channel
    // myRootFeedItem is still null at this point, so applicationType falls back to the channel's
    // type. The item is added because its channel is the one just stored.
    this.includeLocalItem(item)
  }

  /**
   * Keeps the first remote item the filter accepts as the default update, and collects SKIPPED
   * items in order. The order in which remote items arrive therefore decides which one wins.
   */
  private fun updateDefaultUpdateItem(item: RemoteFeedItem) {
    if (myDefaultUpdate != null) return

    val level = myRemoteFilter.accept(myRootFeedItem!!.feedItem)
    // The version check applies only when the filter does not decline the root item itself.
    // Otherwise any accepted item qualifies.
    if (level != AcceptionLevels.DECLINED) {
      // the same build in a better quality is offered regardless of the version order
      val isBetterQualityOfSameBuild = myRootFeedItem?.feedItem?.build == item.build &&
        item.quality.orDefault().isBetterThan(myRootFeedItem!!.feedItem.quality.orDefault())
      // Drops items for which compareRemoteFeedItemByVersion(item, root) is zero or positive,
      // unless the item is the same build in a better quality.
      if (!isBetterQualityOfSameBuild &&
        compareRemoteFeedItemByVersion.compare(item, myRootFeedItem!!.feedItem) >= 0) {
        return
      }
    }

    when (myRemoteFilter.accept(item)) {
      AcceptionLevels.ACCEPTED -> myDefaultUpdate = item
      AcceptionLevels.SKIPPED -> mySkippedUpdateItems.add(item)
      else -> {}
    }
  }

  fun setPromoteUninstall(promoteUninstall: Boolean) {
    myPromoteUninstall = promoteUninstall
  }

  /**
   * Returns true only for items of this entry's channel. Items of another channel are not stored,
   * but a matching application type marks this entry as not the only one of its type.
   */
  fun includeLocalItem(item: LocalFeedItem): Boolean {
    if (item.channel != myLocalChannel) {
      if (item.feedItem.applicationType == applicationType) {
        myIsTheOnlyOfItsType = false
      }
      return false
    }
    myAllInstalledItems.add(item)
    val order = item.feedItem.qualityOrder()
    myQualityLevels[order] = item.feedItem.quality.orDefault()

    return true
  }

  /**
   * For detected channels that are not promoted for uninstall, a matching type replaces any
   * default update without filter or version checks.
   */
  fun addReinstallItem(item: RemoteFeedItem) {
    if (!isDetected || myPromoteUninstall) return

    if (applicationType != item.applicationType) return
    myDefaultUpdate = item
  }

  fun setRootFeedItem(history: ApplicationHistory) {
    // Detected and legacy channels use the first installed item, which is the constructor's item.
    // isLegacy only becomes true after loadSettings has run.
    if (isDetected || isLegacy) {
      myRootFeedItem = myAllInstalledItems.first()
    } else {
      myRootFeedItem = history.getActiveItem(myAllInstalledItems)
    }
  }

  /**
   * Any failure while parsing the settings JSON falls back to a filter built from the local root
   * item and marks the channel legacy. A root item with an invalid major version or quality also
   * marks it legacy.
   */
  fun loadSettings(channelSettings: ChannelSettings) {
    mySettings = channelSettings
    try {
      myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(mySettings)
      val q = myRemoteFilter.quality()
      // Adds the filter's quality only when no installed or remote item already supplied that
      // order.
      if (q != null && !myQualityLevels.containsKey(q.order)) {
        myQualityLevels[q.order] = q
      }
    } catch (t: Throwable) {
      myIsLegacyChannel = true
      myRemoteFilter = LocalApplicationsFilter.fromFeedItem(localItem)
      if (!myLocalChannel.isDetected) {
        Logger.debug(t, "Legacy channel detected: [no filter] $myLocalChannel")
      }
    }

    if (!rootItem.majorVersion.orMax().isValid() || !rootItem.quality.orDefault().isValid()) {
      Logger.debug("Legacy channel detected: [old feed item] $myLocalChannel")
      myIsLegacyChannel = true
    }
  }

  fun loadHistory(history: ApplicationHistory) {
    if (isDetected || isLegacy)  return

    val pRollback = history.getInstantRollbackItem(myAllInstalledItems)

    if (pRollback != null) {
      // An instant rollback candidate is kept only if it is one of this channel's installed items.
      // A downgrade is read only when history returns no rollback candidate.
      if (pRollback in myAllInstalledItems) {
        myInstantRollback = pRollback
      }
    } else {
      myDowngrade = history.rollbackItem
    }
  }

  fun setSettingsModel(settings_model: ToolSettingsModel) {
    mySettingsModel = settings_model
  }

  /**
   * Returns false on every path. Its effect is to record the item's quality level and possibly set
   * the default update. Items are considered when their type matches or when they list this
   * entry's type among their superseded types.
   */
  fun includeRemoteItem(item: RemoteFeedItem): Boolean {
    if (isLegacy) return false
    if (isDetected) return false
    if (isInstalling) return false

    if (applicationType != item.applicationType &&
      !item.getSupersededTypes().contains(applicationType)
    ) return false

    val order = item.qualityOrder()
    myQualityLevels[order] = item.quality.orDefault()

    updateDefaultUpdateItem(item)
    return false
  }

  /**
   * Only useful after the remote items have set the default update. Without one, the stored
   * patches stay unchanged.
   */
  fun setPatches(graph: ApplicationPackagePatchesGraph) {
    myDefaultUpdate?.let {
      myDefaultUpdatePatches = graph.select(it)
    }
  }

  /**
   * With two or more items, those whose canonical application dir matches a settings ordering path
   * come first, in the order of the ordering list, and the rest follow in their original order.
   * Example: open items A(/x), B(/y), C(/z) with ordering [/z, /x] give C, A, B.
   */
  fun setOpenItems(openFeedItems: List<LocalFeedItem>) {
    myOpenItems.clear()
    if (openFeedItems.size <= 1) {
      myOpenItems.addAll(openFeedItems)
      return
    }

    val restItems = openFeedItems.toMutableList()

    val ordering = mySettings?.ordering ?: emptyList()
    for (value in ordering) {
      val path = File(value.path).canonicalPath
      if (path.isEmpty()) continue
      val (ordered, rest) = openFeedItems.partition { it.applicationDir.canonicalPath == path }
      myOpenItems.addAll(ordered)
      restItems.removeAll(ordered)
    }

    myOpenItems.addAll(restItems)
  }

  /**
   * Adds the filter's quality level if it is valid and not yet present. The map itself is not
   * reordered here.
   */
  fun sortItems() {
    val filterQuality = myRemoteFilter.quality()
    if (filterQuality != null) {
      val order = filterQuality.order
      if (filterQuality.isValid()) {
        if (!myQualityLevels.containsKey(order)) {
          myQualityLevels[order] = filterQuality
        }
      }
    }
  }

  val isLegacy: Boolean
    get() = myIsLegacyChannel && !isDetected && !isInstalling

  val isDetected: Boolean
    get() = myLocalChannel.isDetected

  fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
    val filterQuality = myRemoteFilter.quality()
    // Order 0 is used as the selected level when the filter has no quality.
    val selected = filterQuality?.order ?: 0

    val qualityLevels = myQualityLevels.keys.toSet().toList().sorted().map {
      val quality = myQualityLevels[it]!!
      ToolUpdateQualityLevel(
        selected == it,
        quality,
        LocalApplicationsFilter(myRemoteFilter).run {
          updateQuality(quality)
          mySettings?.let { settings -> updateFilterSettingsJSON(settings) }
        }
      )
    }

    val quality = ToolUpdateQuality(
      qualityLevels
    )

    val majorVersion = myRemoteFilter.majorVersion() != null


    val version = ToolUpdateVersion(
      majorVersion,
      LocalApplicationsFilter(myRemoteFilter).run {
        // Works on a copy with the version filter toggled around the root's major version. The
        // boolean before it reports whether the live filter currently pins a major version.
        toggleVersionFilter(myRootFeedItem!!.feedItem.majorVersion.orMax())
        mySettings?.let { updateFilterSettingsJSON(it) }
      }
    )
    val filter = ToolUpdateFilter(quality, version)

    val openItems = mutableListOf<ToolOpenItem>()
    val customOpenItems = mutableMapOf<String, ToolOpenItem>()

    getOpenItems().forEachIndexed { i, openItem ->
      val isPrivateItem = openItem.feedItem.isPrivateOpenItem
      val privateItemName = openItem.feedItem.customOpenItemName

      val item = ToolOpenItem(
        "open-feed-item-${i}",
        isPrivateItem,
        openItem.channel.channelId,
        openItem.installDir,
        ToolOpenItem.Companion.fromFeedItem(openItem.feedItem)
        )
      openItems.add(item)
      if (privateItemName != "") {
        // A non-empty custom name maps to its item. When two items share a name, the later one
        // wins.
        customOpenItems[privateItemName] = item
      }
    }

    return ApplicationManagerModelLocalEntryModel(
      feedItem = ApplicationManagerModelRemoteFeedItem.Companion.fromFeedItem(myRootFeedItem!!.feedItem),
      isInstalled = !isInstalling,
      progress = pending?.isUnderProgress(myRootFeedItem!!),
      displayPath = myRootFeedItem!!.installDir.getPresentablePath(),
      fullPath = myRootFeedItem!!.installDir,
      isDetected = isDetected,
      settingsModel = mySettingsModel,
      shouldDisambiguate = !myIsTheOnlyOfItsType &&
        selected != myRootFeedItem!!.feedItem.qualityOrder(),
      canBeUninstalled = myRootFeedItem!!.canBeUninstalled(),
      promoteUninstall = myPromoteUninstall && myRootFeedItem!!.canBeUninstalled(),
      settings = mySettings,
      channelId = myLocalChannel.channelId,
      installRollback = myInstantRollback?.feedItem,
      defaultUpdate = getDefaultUpdateItem()?.remoteItem,
      skippedUpdate = getDefaultUpdateItem(acceptSkipped = true, onlySkipped = true)?.remoteItem,
      downgrade = myDowngrade,
      filter = filter,
      openItems = if (openItems.size > 1) {
        openItems
      } else {
        emptyList()
      },
      customItems = customOpenItems
    )
  }

  /**
   * A null subitem activates the root item. Otherwise it returns the first open item that matches
   * both application type and build, or null if none does.
   */
  fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
    if (subitem == null) {
      return myRootFeedItem
    }
    for (item in myOpenItems) {
      if (item.feedItem.applicationType == subitem.applicationType && item.feedItem.build == subitem.build) {
        return item
      }
    }

    return null
  }

  val localItem: LocalFeedItem
    get() = myRootFeedItem!!

  fun getSettings(): ChannelSettings? = mySettings

  fun getCustomName(): String? = mySettings?.customName

  fun getInstalledItems(): List<LocalFeedItem> {
    // Returns the backing list itself, so later includeLocalItem calls are visible through it.
    return myAllInstalledItems
  }

  val rootItem: RemoteFeedItem
    get() = myRootFeedItem!!.feedItem

  fun getOpenItems(): List<LocalFeedItem> = myOpenItems

  /**
   * toJSON calls this with acceptSkipped and onlySkipped both true for skippedUpdate. That yields
   * a result only when there is no default update and at least one skipped item exists.
   * onlySkipped without acceptSkipped always yields null.
   */
  fun getDefaultUpdateItem(
    acceptSkipped: Boolean = false,
    onlySkipped: Boolean = false
  ): InstallItem? {

    // don't upgrade if installed via deep link
    if (mySettings?.installedViaLink == true) return null

    val itemString = "[" + localItem.applicationType.toString() + " " + localItem.channel + "]"

    if (myDefaultUpdate != null) {
      if (onlySkipped) {
        Logger.info("Default update is set but skipped item is needed $itemString")
        return null
      } else {
        // The update is bound to this channel only for a non-detected channel of the same type.
        // Otherwise the InstallItem gets a null channel.
        if (!localItem.isDetected && localItem.applicationType == myDefaultUpdate!!.applicationType) {
          return InstallItem(localItem.channel, myDefaultUpdate!!, myDefaultUpdatePatches)
        } else {
          return InstallItem(null, myDefaultUpdate!!, myDefaultUpdatePatches)
        }
      }
    }

    return if (mySkippedUpdateItems.isNotEmpty() && acceptSkipped) {
      InstallItem(
        localItem.channel,
        mySkippedUpdateItems.first(),
        myDefaultUpdatePatches
      )
    } else {
      null
    }
  }

  fun getInstantRollbackItem(): LocalFeedItem? = myInstantRollback

  fun getDowngradeItem(): InstallItem? = myDowngrade?.let {
    InstallItem(localItem.channel, it, null)
  }

  val applicationType: ApplicationType
    get() = myRootFeedItem?.applicationType ?: myLocalChannel.applicationType

  fun getChannel(): LocalChannel = myLocalChannel

  fun getChannelId(): String = myLocalChannel.channelId

  fun getSettingsModel(): ToolSettingsModel = mySettingsModel

  fun hasAutoUpdate(): Boolean {
    // True only when the settings enable automatic install and a default update is currently
    // offered.
    return mySettings?.installAutomatically == true && getDefaultUpdateItem() != null
  }

  fun setIndex(index: Int) {
    this.index = index
  }

  companion object {
    /**
     * Orders entries by index, then by case-insensitive root name, then by channel id. Both
     * branches of the detected check compare the same way.
     */
    val compareForFeed: Comparator<ApplicationManagerModelLocalEntry> = Comparator { a, b ->
      if (a.index == b.index) {
        val aName = a.rootItem.name.lowercase(Locale.ROOT)
        val bName = b.rootItem.name.lowercase(Locale.ROOT)
        if (aName == bName) {
          if (a.isDetected && b.isDetected) {
            a.getChannelId().compareTo(b.getChannelId())
          } else {
            a.getChannelId().compareTo(b.getChannelId())
          }
        } else {
          aName.compareTo(bName)
        }
      } else {
        a.index.compareTo(b.index)
      }
    }
  }

  /**
   * Equality and hashing both render the full model through toJSON with no pending actions. They
   * therefore require the root item and filter to be set, and they rebuild the model on every
   * call.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is ApplicationManagerModelLocalEntry) return false
    return this.toJSON() == other.toJSON()
  }

  override fun hashCode(): Int {
    return this.toJSON().hashCode()
  }


}
