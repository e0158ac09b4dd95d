/*
 * Creates a fresh Compose state for the settings tab selection, starting at index 0.
 */
package compose.views.tools.installed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SettingsSelectedTab : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
