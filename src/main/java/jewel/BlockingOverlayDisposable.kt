/*
 * On dispose, clears the overlay state's displayed flag; a null state makes dispose do nothing.
 */
package jewel

import androidx.compose.runtime.DisposableEffectResult

class BlockingOverlayDisposable(private val blockingOverlayState: BlockingOverlayState?) : DisposableEffectResult {
    override fun dispose() = blockingOverlayState?.run {
        displayed = false
    } ?: Unit
}
