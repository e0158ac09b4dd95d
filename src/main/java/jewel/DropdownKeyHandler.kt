/*
 * Handles keyboard input for the dropdown and reports whether the event was consumed. Arrow keys
 * act on key-down and move selectedIndexState. Enter and Escape act on key-up: Enter chooses the
 * highlighted item and Escape runs handleClose. Any other key or event type returns false so the
 * event can propagate.
 */
package jewel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DropdownKeyHandler(
    private val items: List<DropdownItem<*>>,
    private val expandedState: MutableState<Boolean>,
    private val onItemClick: (Any?) -> Unit,
    private val handleClose: () -> Unit,
    private val selectedIndexState: MutableState<Int>
): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }

    private fun handleKey(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionUp -> {
                    // With Meta or Alt held, Up jumps to the index from getFirstItemIndex instead
                    // of stepping back from the current selection.
                    val prevIndex = if (event.isMetaPressed || event.isAltPressed) {
                        items.getFirstItemIndex()
                    } else {
                        items.getPrevItemIndex(selectedIndexState.value)
                    }

                    selectedIndexState.value = prevIndex
                    return true
                }

                Key.DirectionDown -> {
                    // Down mirrors Up: Meta or Alt jumps to getLastItemIndex, otherwise
                    // getNextItemIndex steps from the current index.
                    val nextIndex = if (event.isMetaPressed || event.isAltPressed) {
                        items.getLastItemIndex()
                    } else {
                        items.getNextItemIndex(selectedIndexState.value)
                    }

                    selectedIndexState.value = nextIndex
                    return true
                }
            }
        } else if (event.type == KeyEventType.KeyUp) {
            when (event.key) {
                Key.Enter -> {
                    val selectedIndex = selectedIndexState.value
                    // -1 means nothing is highlighted, so Enter is left unconsumed.
                    if (selectedIndex == -1) {
                        return false
                    }

                    val item = items[selectedIndex]
                    // Collapses the dropdown before reporting the chosen value, in the same order
                    // as DropdownItemSelectAction.
                    expandedState.value = false
                    onItemClick(item.value)
                    return true
                }

                Key.Escape -> {
                    handleClose()
                    return true
                }
            }
        }

        return false
    }
}
