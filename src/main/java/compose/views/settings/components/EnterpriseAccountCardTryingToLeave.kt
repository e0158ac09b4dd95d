/*
 * Factory that returns a new flag starting at false on every call, for
 * EnterpriseAccountCardLeaveRequest.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EnterpriseAccountCardTryingToLeave : () -> MutableState<Boolean> {
  override fun invoke() = mutableStateOf(false)
}
