/*
 * Moves the list selection by a whole page. It makes the same call as the single-step moves but
 * uses pageSize as the offset, so a pageSize of 10 asks for a jump of ten entries.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class NewToolsListPageMove(
    private val shownInstalledTools: List<NewToolItem>,
    private val pageSize: Int,
    private val scope: CoroutineScope,
    private val selectionMutex: Mutex,
    private val selectedIndex: MutableState<Int>,
    private val selectedKey: MutableState<ChannelId?>
) : () -> Unit {

    override fun invoke() {
        newToolsListMoveSelectionTo(scope, selectionMutex, selectedIndex, selectedKey, shownInstalledTools, pageSize)
    }
}
