/*
 * Plans incremental updates by chaining remote patches onto locally installed packages. One
 * OptimalPatches planner is built per application type found among the local items, and select
 * sends a remote item to its type's planner, or returns null when that type has no local install.
 * Each planner runs its search once at construction, and later lookups walk the recorded patches
 * backwards to a local base.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem

class ApplicationPackagePatchesGraph(
  localItems: List<LocalFeedItem>,
  patches: List<RemotePatchItem>
) {

  /**
   * Filled only in init; its keys are exactly the application types of the given local items.
   */
  private val myApplicationTypeToPatches: MutableMap<ApplicationType, OptimalPatches> = mutableMapOf()

  init {
    val applicationTypes = mutableSetOf<ApplicationType>()
    localItems.forEach { item ->
      val type = item.applicationType
      // The set keeps a type that appears in several local items from getting a second planner.
      if (!applicationTypes.contains(type)) {
        applicationTypes.add(type)
        myApplicationTypeToPatches[type] = OptimalPatches(type, localItems, patches)
      }
    }
  }

  fun select(item: RemoteFeedItem): InstallPatchSequence? {
    val type = item.applicationType
    val patches = myApplicationTypeToPatches[type]
    return patches?.selectBestUpdate(item)
  }

  private class OptimalPatches(
    applicationType: ApplicationType,
    localItems: List<LocalFeedItem>,
    remotePatches: List<RemotePatchItem>
  ) {
    /**
     * Valid local bases keyed by build; a later item with the same build replaces an earlier one.
     */
    private val myBuild_to_local: MutableMap<BuildNumber, LocalFeedItem> = mutableMapOf()
    /**
     * For each reached build, the patch that ends its cheapest known route from a local base;
     * written only by the search in init.
     */
    private val myBuildTo_to_buildFrom: MutableMap<BuildNumber, RemotePatchItem> = mutableMapOf()

    init {
      // Shortest-path search by total patch size, starting from every valid local build
      val patches = mutableListOf<RemotePatchItem>()
      localItems.forEach { pLocal ->
        if (applicationType == pLocal.applicationType && ApplicationPackagePatcher.isValidBaseItem(pLocal)) myBuild_to_local[pLocal.build] = pLocal
      }
      if (myBuild_to_local.isNotEmpty()) {
        remotePatches.forEach { pRemote ->
          if (applicationType == pRemote.applicationType && ApplicationPackagePatcher.isValidPatchItem(pRemote)) {
            patches.add(pRemote)
          }
        }
        val prev = myBuildTo_to_buildFrom
        val dist: MutableMap<BuildNumber, Long> = mutableMapOf()
        myBuild_to_local.values.forEach { i ->
          dist[i.build] = 0
        }
        while (true) {
          // removeMin only returns patches whose source build already has a distance, so the
          // assertion below holds; each patch is removed once, so the loop ends after at most
          // patches.size rounds.
          val patch = removeMin(dist, patches) ?: break
          val buildFrom = patch.buildFrom
          val buildTo = patch.buildTo
          val curSz = dist[buildFrom]!! + patch.size
          // Relaxes only on a strictly smaller total, so among equal-cost routes the first one
          // found is kept.
          if (!dist.containsKey(buildTo) || dist[buildTo]!! > curSz) {
            dist[buildTo] = curSz
            prev[buildTo] = patch
          }
        }
      }
    }

    private fun removeMin(dist: Map<BuildNumber, Long>, patches: MutableList<RemotePatchItem>): RemotePatchItem? {
      // bestSz is only compared once bestIt is set, so its zero start value never decides the
      // choice.
      var bestSz: Long = 0
      var bestIt: RemotePatchItem? = null
      patches.forEach { i: RemotePatchItem ->
        val pDist = dist[i.buildFrom]
        if (pDist != null) {
          val sz = pDist + i.size
          if (bestIt == null || sz < bestSz) {
            bestSz = sz
            bestIt = i
          }
        }
      }
      if (bestIt != null) {
        patches.remove(bestIt)
      }
      return bestIt
    }

    fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
      val patch = findPatches(item)
      // Every patch in the chain must save another 25% of the full package size
      if (patch != null &&
        patch.downloadSize < item.`package`.size * (1 - 0.25 * patch.patches.size)
      ) {
        return patch
      }
      return null
    }

    private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
      val patch = mutableListOf<RemotePatchItem>()
      var toBuild = item.build
      var pLocal: LocalFeedItem?
      while (myBuild_to_local[toBuild].also { pLocal = it } == null) {
        val patchIt = myBuildTo_to_buildFrom[toBuild] ?: return null
        patch.add(0, patchIt)
        toBuild = patchIt.buildFrom
      }
      return InstallPatchSequence(pLocal!!, patch)
    }
  }
}
