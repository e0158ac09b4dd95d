/*
 * Records plugin installs, plugin disables and VM-option changes for each application type and
 * build, stamped with the injected clock, and reports the ones newer than a given instant. Plugin
 * entries go into per-key maps whose keys pair the time with a counter value. A VM-option change
 * keeps only its latest time. getCurrentNotificationPayload returns null if nothing is newer than
 * the cutoff; otherwise it prunes plugin entries at or before the cutoff and returns the newer
 * ones.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.EnterpriseNotificationPayload
import com.jetbrains.toolbox.datamodel.PluginInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class EnterpriseNotificationManager(private val clock: Clock) {
  private val counter = AtomicLong()

  private val installedPlugins = mutableMapOf<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val disabledPlugins = mutableMapOf<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val vmOptionsChanged = ConcurrentHashMap<String, Instant>()

  fun addInstalledPluginInfo(item: LocalFeedItem, info: PluginInfo) {
    addInfo(item, info, installedPlugins)
  }

  fun addDisabledPluginInfo(item: LocalFeedItem, info: PluginInfo) {
    addInfo(item, info, disabledPlugins)
  }

  fun addVmOptionsChanged(item: LocalFeedItem) {
    vmOptionsChanged[key(item)] = clock.now()
  }

  private fun addInfo(item: LocalFeedItem, info: PluginInfo, map: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>) {
    val infosToInstants = map.getOrPut(key(item)) { ConcurrentHashMap() }
    // incrementAndGet gives each entry its own order value, so two infos recorded at the same
    // instant both stay.
    infosToInstants[UniqueTimeKey(clock.now(), counter.incrementAndGet())] = info
  }

  fun getCurrentNotificationPayload(after: Instant, item: LocalFeedItem): EnterpriseNotificationPayload? {
    val key = key(item)
    val installed = installedPlugins.filterIsAfter(key, after).toSet()
    val disabled = disabledPlugins.filterIsAfter(key, after).toSet()
    // A missing key counts as no change, and only a strictly later time sets the flag: a change at
    // t=5 with after=5 gives false.
    val vm = vmOptionsChanged[key]?.let { it > after } ?: false
    if (installed.isEmpty() && disabled.isEmpty() && !vm)
      return null
    // Pruning runs only when a payload is returned, and vmOptionsChanged is never pruned.
    installedPlugins[key]?.removeBefore(after)
    disabledPlugins[key]?.removeBefore(after)
    return EnterpriseNotificationPayload(installed, disabled, vm)
  }

  // The counter keeps keys distinct when several entries share the same instant
  private data class UniqueTimeKey(val time: Instant, private val order: Long)

  private fun Map<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>.filterIsAfter(key: String, after: Instant): List<PluginInfo> {
    return this[key]
      ?.filter { it.key.time > after }
      ?.values
      ?.toList()
      ?: emptyList()
  }

  private fun key(feedItem: LocalFeedItem) = "${feedItem.applicationType}${feedItem.build}"

  /**
   * Matching keys are collected first and removed afterwards, so the map is not changed while it
   * is being filtered.
   */
  private fun MutableMap<UniqueTimeKey, *>.removeBefore(before: Instant) {
    val filtered = filter { it.key.time <= before }
    for (f in filtered.keys) {
      this.remove(f)
    }
  }
}
