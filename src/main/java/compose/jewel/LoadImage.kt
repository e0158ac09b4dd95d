/*
 * Loads an external resource in the given scope and stores its bytes in the shared state.
 */
package compose.jewel

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ExternalResourceLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loadImage(
    scope: CoroutineScope,
    data: MutableState<ByteArray>,
    resourceLoader: ExternalResourceLoader,
    src: String?
) {
    scope.launch {
        // A null result leaves the previous value in place. A null src throws inside the launched
        // coroutine.
        resourceLoader.load(src!!)?.let { data.value = it }
    }
}
