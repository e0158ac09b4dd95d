/*
 * Each call inverts the shared Boolean state, so repeated calls switch an expanded flag on and
 * off.
 */
package compose.views

import androidx.compose.runtime.MutableState

class ProposeEnterpriseConfigToggleExpanded(
  private val expandedState: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    expandedState.value = !expandedState.value
  }
}
