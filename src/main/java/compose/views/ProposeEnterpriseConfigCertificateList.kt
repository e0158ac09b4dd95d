/*
 * Renders one block of details for each certificate in the suggested configuration's HTTPS trust
 * store. Each block has a heading, subject, issuer, validity window and SHA-256 fingerprint, and
 * every string goes through the I18n translator.
 */
package compose.views

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256
import compose.components.layout.VerticalZebraScope
import jewel.Label
import name.kropp.kotlinx.gettext.I18n

class ProposeEnterpriseConfigCertificateList(
  private val machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
  private val i18n: I18n
) : @Composable (VerticalZebraScope) -> Unit {
  @Composable
  override fun invoke(scope: VerticalZebraScope) {
    // An empty trust store renders nothing. Blocks follow the trust store's order, and each block
    // repeats the heading.
    machineConfig.config.httpsTrustStore.forEach { certificate ->
      Text(text = i18n.tr("Certificate info"), style = MaterialTheme.typography.h5)
      // The {{name}} placeholders are filled from the name-to-value pairs passed with each string.
      Label(i18n.tr("Issued to: {{subjectName}}", "subjectName" to certificate.subjectX500Principal.name))
      Label(i18n.tr("Issued by: {{issuerName}}", "issuerName" to certificate.issuerX500Principal.name))
      // Converting to Instant makes toString print ISO-8601 UTC text ending in Z, whatever the
      // locale.
      Label(i18n.tr("Valid from: {{date}}", "date" to certificate.notBefore.toInstant().toString()))
      Label(i18n.tr("Valid until: {{date}}", "date" to certificate.notAfter.toInstant().toString()))
      Label(i18n.tr(
        "SHA256 fingerprint: {{sha256Fingerprint}}",
        "sha256Fingerprint" to fingerprint(sha256(certificate.encoded))
      ))
    }
  }
}
