/*
 * Each call creates a new Compose string state, initially empty, not shared between callers.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TroubleshootingCardTextStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
