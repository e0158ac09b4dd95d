/*
 * Exposes URL opening as a plain function value and passes each string unchanged to the OS
 * integration manager.
 */
package compose.views

import com.jetbrains.toolbox.OSIntegrationManager

class ProposeEnterpriseConfigOpenUrl(
  private val osIntegrationManager: OSIntegrationManager
) : (String) -> Unit {
  override fun invoke(url: String) {
    osIntegrationManager.openUrl(url)
  }
}
