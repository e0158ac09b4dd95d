package com.jetbrains.toolbox

internal class SaveLocalItems(
    private val localApplications: LocalApplications,
) {
    suspend operator fun invoke(items: List<LocalFeedItem>) {

        // The cache is built from the local items followed by the detected items.
        val itemsToSave = localApplications.myLocalItems.value + localApplications.myDetectedItems.value
        // only update the cache when the set of items changed
        if (itemsToSave.toSet() != localApplications.localItemsCache.value.toSet()) {
            localApplications.localItemsCache.value = itemsToSave
        }
    }
}
