/*
 * Composable content for the dropdown's item column. Each entry in items becomes either a divider,
 * when it is the shared delimiter instance, or an item row that is highlighted when its index
 * equals selectedIndexState. Clicking a row runs DropdownItemSelectAction, and every non-delimiter
 * row also launches DropdownFocusEffect.
 */
package jewel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import unnamed.DIVIDER_COLOR

internal class DropdownItemsContent(
    private val items: List<DropdownItem<*>>,
    private val expandedState: MutableState<Boolean>,
    private val selectedIndexState: MutableState<Int>,
    private val onItemClick: (Any?) -> Unit,
    private val dropdownFocusRequester: FocusRequester
): @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        dropdownMenu: ColumnScope
    ) = run {
        // Indices count delimiters too, so in [A, delimiter, B] a selected index of 2 highlights
        // B.
        items.mapIndexed { index: Int, item: DropdownItem<*> ->
            if (item === DropdownItem.delimiter) {
                TabRowDefaults.Divider(
                    modifier = Modifier.padding(DefaultDropdownItemPadding),
                    color = DIVIDER_COLOR.current
                )
            } else {
                DropdownItem(
                    item = item,
                    selected = selectedIndexState.value == index,
                    onClick = DropdownItemSelectAction(expandedState, onItemClick, item)
                )

                // Keyed on expandedState.value, so the effect restarts each time the dropdown
                // opens or closes.
                LaunchedEffect(key1 = expandedState.value, block = DropdownFocusEffect(expandedState, dropdownFocusRequester, selectedIndexState))
            }

            Unit
        }

        Unit
    }
}
