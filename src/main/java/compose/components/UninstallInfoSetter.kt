/*
 * Callback that stores each uninstall info it receives into shared state, replacing any previous
 * value.
 */
package compose.components

import androidx.compose.runtime.MutableState

internal class UninstallInfoSetter(
  private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
) : (NewToolUninstallInfo) -> Unit {
  override fun invoke(uninstallInfo: NewToolUninstallInfo) {
    newUninstallingToolState.value = uninstallInfo
  }
}
