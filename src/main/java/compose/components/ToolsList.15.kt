/*
 * Reorders tools in a Compose list and adds private extension properties that read or write
 * `State` values under descriptive names. `moveToolItemTo` runs inside a coroutine under
 * `selectionMutex`. It builds a new key order, hands that order to `ApplicationManager`, and moves
 * `selectedKey` and `selectedIndex` to the tool's new position.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ProgressState
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Moves the selected tool by delta positions in the unfiltered list and keeps the selection on it.
fun moveToolItemTo(
    listIsFiltered: Boolean,
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndex: MutableState<Int>,
    applicationManager: ApplicationManager,
    selectedKey: MutableState<ApplicationIdAndChannel?>,
    items: List<ToolItem>,
    delta: Int
) {
    // When the list is filtered, its positions do not match the full tool order, so the move is
    // skipped.
    if (listIsFiltered) {
        return
    }
    scope.launch {
        // The mutex serializes moves, so two quick moves cannot both read the same
        // `selectedIndex`.
        selectionMutex.withLock {
            val toolCount = items.size
            // This exits when nothing valid is selected, for example an index of -1.
            if (selectedIndex.value !in 0 until toolCount) {
                return@launch
            }

            // For example, index 0 with delta -1 clamps to 0, which equals the current index, so
            // the method returns.
            val newIndex = (selectedIndex.value + delta).coerceIn(0, items.size - 1)
            if (newIndex == selectedIndex.value) {
                return@launch
            }

            // The swap relies on `set` returning the old element. For example, with keys [A,B,C],
            // selected index 1 and delta 1, the result is [A,C,B].
            val reordered = items.map { it.key }.toMutableList()
            // Swap the selected key with the key at the target position
            reordered[selectedIndex.value] = reordered.set(newIndex, reordered[selectedIndex.value])

            // This is launched separately and not awaited, so the reorder call runs outside the
            // lock.
            scope.launch { applicationManager.reorderTools(reordered, reordered[newIndex].applicationId.value) }

            // The selection follows the moved tool to its new position.
            selectedKey.value = reordered[newIndex]
            selectedIndex.value = newIndex
        }
    }
}

/**
 * Each extension property below reads, and where mutable writes, `value` directly.
 */
private var MutableState<ToolUninstallInfo>.uninstallingToolState: ToolUninstallInfo
    get() = this.value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isManualOpening: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

private inline val State<Storage>.availableStorage: Storage
    get() = this.value

private var MutableState<Boolean>.isChildOpening: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

private inline val State<Float>.progress: Float
    get() = value

private inline val State<ProgressState>.progressState: ProgressState
    get() = this.value

private inline val State<SelfSettings>.installedToolSettings: SelfSettings
    get() = this.value

private inline val State<SelfSettings>.toolDescriptionSettings: SelfSettings
    get() = this.value
