/*
 * Singleton factory returning a new MutableState<Boolean> set to false on every call, so callers
 * must keep the returned state to share it.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("ktlint:standard:function-naming")
internal object TroubleshootingStateInitializer : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
