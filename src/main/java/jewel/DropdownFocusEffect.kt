/*
 * Effect block that keeps focus in step with the dropdown's expanded flag: when expanded it
 * requests focus for the dropdown, otherwise it frees that focus and resets the selected index to
 * -1, meaning nothing is highlighted.
 */
package jewel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class DropdownFocusEffect(
    private val expandedState: MutableState<Boolean>,
    private val dropdownFocusRequester: FocusRequester,
    private val selectedIndexState: MutableState<Int>
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        if (expandedState.value) {
            dropdownFocusRequester.requestFocus()
        } else {
            dropdownFocusRequester.freeFocus()
            selectedIndexState.value = -1
        }
    }
}
