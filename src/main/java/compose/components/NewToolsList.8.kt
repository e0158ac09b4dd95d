/*
 * Provides search matching and version text for installed tools, and moves a selection through a
 * list of new tool items. The selection helpers launch a coroutine that holds the shared mutex, so
 * concurrent moves update the selected index and key together. The index and key are read and
 * written through property delegates on the passed MutableState objects.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal fun InstalledToolViewState.matches(searchMatch: String): Boolean {
    // Matching any one of the three fields is enough.
    return valueMatches(name, searchMatch) || valueMatches(version, searchMatch) || valueMatches(build.value, searchMatch)
}

internal fun InstalledToolViewState.UpdateItem.getToolVersion(withBuild: Boolean): String {
    // Passes the build number only when withBuild is true; otherwise null is passed.
    return getToolVersion(distributionId.versionName, if (withBuild) distributionId.buildNumber else null)
}

// Moves the selection by delta; -1 means nothing is selected.
internal fun newToolsListMoveSelectionTo(
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndexState: MutableState<Int>,
    selectedKeyState: MutableState<ChannelId?>,
    items: List<NewToolItem>,
    delta: Int,
) {
    var selectedIndex by selectedIndexState
    var selectedKey by selectedKeyState
    scope.launch {
        selectionMutex.withLock {
            // Clamped to -1..size-1, so moving up from index 0 clears the selection; e.g. with 3
            // items, index 2 and delta +1, it stays 2.
            selectedIndex = (selectedIndex + delta).coerceIn(-1, items.size - 1)
            // Keeps the key in step with the index, and null when nothing is selected.
            selectedKey = if (selectedIndex > -1) items[selectedIndex].key else null
        }
    }
}

// Swaps the selected tool with its neighbour at delta and keeps it selected; not allowed while filtered.
private fun moveToolItemTo(
    listIsFiltered: Boolean,
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndexState: MutableState<Int>,
    selectedKeyState: MutableState<ChannelId?>,
    items: List<NewToolItem>,
    delta: Int,
) {
    if (listIsFiltered) return
    var selectedIndex by selectedIndexState
    var selectedKey by selectedKeyState
    scope.launch {
        selectionMutex.withLock {
            // Returns without moving when nothing is selected or the index is outside the current
            // items.
            if (selectedIndex !in 0 until items.size) return@launch
            val newIndex = (selectedIndex + delta).coerceIn(0, items.size - 1)
            // At either end the clamp leaves the index unchanged, so nothing is moved.
            if (newIndex == selectedIndex) return@launch
            val toolKeys = items.map { it.key }.toMutableList()
            // set returns the old key at newIndex, which goes into the selected slot; e.g.
            // [a,b,c], index 1, delta -1 gives [b,a,c].
            toolKeys[selectedIndex] = toolKeys.set(newIndex, toolKeys[selectedIndex])
            selectedKey = toolKeys[newIndex]
            selectedIndex = newIndex
        }
    }
}
