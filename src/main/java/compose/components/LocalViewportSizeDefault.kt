/*
 * Fallback that throws IllegalStateException whenever a viewport size is requested but none was
 * provided.
 */
package compose.components

import androidx.compose.ui.unit.IntSize

internal object LocalViewportSizeDefault : Function0<IntSize> {
    override fun invoke(): IntSize {
        throw IllegalStateException("Missing viewport size")
    }
}
