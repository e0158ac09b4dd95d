/*
 * Opens the given sign-up URL through the OS integration, then reports the sign-up to the
 * callback.
 */
package compose.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.fus.FusEnums

// Opens sign up url
class OpenSignUpUrl(
    private val osIntegration: OSIntegrationManager,
    private val onSignUp: (FusEnums.UIGenerator) -> Unit
) : (String) -> Unit {
    override fun invoke(url: String) {
        osIntegration.openUrl(url)
        // The event is always tagged as mouse-generated, and is sent only after openUrl returns.
        onSignUp(FusEnums.UIGenerator.MOUSE)
    }
}
