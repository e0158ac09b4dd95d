/*
 * Counterpart of the next move. It passes an offset of -1 to newToolsListMoveSelectionTo, with the
 * scope, selection mutex, index state and key state.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class NewToolsListPreviousMove(
    private val shownInstalledTools: List<NewToolItem>,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val selectedKey: MutableState<ChannelId?>
) : () -> Unit {

    override fun invoke() {
        newToolsListMoveSelectionTo(scope, selectionMutex, selectedIndex, selectedKey, shownInstalledTools, -1)
    }
}
