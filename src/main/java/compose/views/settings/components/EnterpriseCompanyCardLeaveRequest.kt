/*
 * Callable that sets the shared tryingToLeave flag to true and never clears it.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

internal class EnterpriseCompanyCardLeaveRequest(
  private val tryingToLeave: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    tryingToLeave.value = true
  }
}
