/*
 * Shows the hint text under a Space domain's projects list. If the stored account for that domain
 * has expired, the hint offers a link to log in again. Otherwise it explains how to add favorite
 * projects and links to the instance's projects page. It reads the configured instances, a
 * snapshot of the accounts flow and the ambient account manager during composition.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.demo.LocalAccountManager
import jewel.unit
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import unnamed.APP_HORIZONTAL_PADDING

internal class ProjectsListSpaceHint(
  private val spaceInstances: List<SpaceServiceInstance>,
  private val domain: String,
  private val accounts: StateFlow<List<SpaceAccount>>,
  private val i18n: I18n,
  private val osIntegrationManager: OSIntegrationManager
) {
  @Composable
  operator fun invoke() {
    val instance = spaceInstances.firstOrNull { it.domain == domain }
    // When no configured instance matches the domain, the URL is built by prefixing the bare
    // domain with https, and the projects link then appends /p to it.
    val instanceUrl = instance?.instanceUrl ?: "https://$domain"
    // Reading accounts.value takes a one-time snapshot without collecting, so an emission of the
    // flow alone does not recompose this hint.
    val account = accounts.value.firstOrNull { it.domain == domain }
    val isExpired = account?.expired
    val space = LocalAccountManager.current.space

    // Comparing with true sends a missing account (null expired) to the favorites hint, the same
    // as an account that has not expired.
    if (isExpired == true) {
      TaggedText(
        text = i18n.tr("Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.", "spaceURL" to account.instanceUrl),
        modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
        onLinkClick = { space.initiateLogin(it) }
      )
    }
    else {
      TaggedText(
        text = i18n.tr(
          "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
          "projectsURL" to "$instanceUrl/p", "appName" to "Toolbox App"
        ),
        modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit), onLinkClick = osIntegrationManager::openUrl
      )
    }
  }
}
