/*
 * Implements () -> Unit so an instance can be passed directly as a click handler; each call starts
 * a new coroutine in the disk usage service's scope.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ApplicationDiskUsage

import kotlinx.coroutines.launch

/**
 * Clears the download cache in the disk usage service's scope; removingState stays true while the
 * files are removed, so the box shows its removing notice meanwhile.
 */
class ClearDownloadCacheAction(
    private val usage: ApplicationDiskUsage,
    private val removingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        usage.launch {
            removingState.value = true
            try {
                usage.clearDownloadCache()
            } finally {
                // Placed in finally, so the flag drops back even when clearing throws or the
                // coroutine is cancelled.
                removingState.value = false
            }
        }
    }
}
