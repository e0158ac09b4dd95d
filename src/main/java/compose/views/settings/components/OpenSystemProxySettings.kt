/*
 * A no-argument callback that asks the OS integration layer to open the system proxy settings.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OSIntegrationManager

internal class OpenSystemProxySettings(
    private val osIntegration: OSIntegrationManager,
) : () -> Unit {
    override operator fun invoke() {
        osIntegration.openSystemProxySettings()
    }
}
