/*
 * Fallback that throws IllegalStateException whenever a viewport scroll state is requested but
 * none was provided.
 */
package compose.components

import androidx.compose.foundation.ScrollState

internal object LocalViewportScrollStateDefault : Function0<ScrollState> {
    override fun invoke(): ScrollState {
        throw IllegalStateException("Missing viewport scroll state")
    }
}
