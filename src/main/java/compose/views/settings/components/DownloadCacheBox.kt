/*
 * Owns the cache-removal flag and switches between a loading notice and the cache actions with
 * fast fades. The flag is created here and handed to the actions as a MutableState. Whenever its
 * value is true, the loader shows instead of the actions.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationDiskUsage

import compose.components.decorations.FastFadeInOut

import jewel.unit

import name.kropp.kotlinx.gettext.I18n

class DownloadCacheBox(
    private val i18n: I18n,
    private val usage: ApplicationDiskUsage,
    private val humanizedDownloadCache: State<String>
): @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(self: RowScope) {
        // Remembered, so the flag survives recomposition; it starts false and resets if the box
        // leaves the composition.
        val removingState = remember { mutableStateOf(false) }
        // Reading through the delegate subscribes this composable, so a change to the flag
        // re-evaluates both fade conditions.
        val isRemoving by removingState

        // While the cache is being removed, the notice replaces the actions
        Box(
            modifier = Modifier.heightIn(min = 3.unit),
            contentAlignment = Alignment.CenterStart
        ) {
            // Both children share one Box aligned at the start, and the conditions are
            // complementary, so one fades out while the other fades in; the 3-unit minimum height
            // keeps the box at least that tall.
            FastFadeInOut(isRemoving) { RemovingLoader(i18n) }
            FastFadeInOut(
                !isRemoving,
                content = { DownloadCacheActions(
                    i18n,
                    usage,
                    removingState,
                    humanizedDownloadCache
                )(this) }
            )
        }
    }
}
