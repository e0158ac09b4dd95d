/*
 * Ends the resource loader's session when the Compose disposable effect that returned this object
 * is disposed.
 */
package compose.jewel

import androidx.compose.runtime.DisposableEffectResult
import com.jetbrains.toolbox.ExternalResourceLoader

internal class SimpleHtmlViewDisposeEffect(
    private val resourceLoader: ExternalResourceLoader,
) : DisposableEffectResult {
    override fun dispose() {
        resourceLoader.endSession()
    }
}
