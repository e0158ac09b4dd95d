/*
 * Each call creates a new Compose boolean state, initially false, not shared between callers.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TroubleshootingCardErrorStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
