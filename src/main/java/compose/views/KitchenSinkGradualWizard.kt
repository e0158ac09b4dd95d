/*
 * Gets and sets the selected page index on a MutableState the caller owns, so writing it
 * recomposes whatever reads that state.
 */
package compose.views

import androidx.compose.runtime.MutableState

/**
 * Reads and writes the selected page of the Kitchen Sink's gradual wizard pager.
 */
internal object KitchenSinkGradualWizard {
    fun selectedIndexOf(selectedIndexState: MutableState<Int>): Int = selectedIndexState.value

    fun setSelectedIndex(selectedIndexState: MutableState<Int>, index: Int) {
        selectedIndexState.value = index
    }
}
