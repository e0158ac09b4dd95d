/*
 * Creates a fresh Compose state for the selected tab, starting at index 0.
 */
package compose.views.tools.installed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InstalledToolMetaSelectedTab : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
