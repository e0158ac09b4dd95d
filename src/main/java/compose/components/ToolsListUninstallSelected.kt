/*
 * A callback that writes the received ToolUninstallInfo into the shared mutable state, replacing
 * its previous value.
 */
package compose.components

import androidx.compose.runtime.MutableState

private class ToolsListUninstallSelected(
    val uninstallingToolState: MutableState<ToolUninstallInfo>
) : Function1<ToolUninstallInfo, Unit> {
    override fun invoke(it: ToolUninstallInfo) {
        uninstallingToolState.value = it
    }
}
