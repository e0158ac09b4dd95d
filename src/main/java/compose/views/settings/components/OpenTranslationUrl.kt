/*
 * Opens a link clicked in translated text by passing its URL to the operating-system integration
 * layer.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OSIntegrationManager

class OpenTranslationUrl(private val osIntegrationManager: OSIntegrationManager) : (String) -> Unit {
    override fun invoke(url: String) {
        osIntegrationManager.openUrl(url)
    }
}
