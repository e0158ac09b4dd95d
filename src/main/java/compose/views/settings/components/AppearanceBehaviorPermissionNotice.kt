/*
 * Shows the usage-statistics consent notice as HTML, built from translated sentences with a
 * translated privacy-policy link appended.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import compose.jewel.SimpleHtmlView
import name.kropp.kotlinx.gettext.I18n

internal class AppearanceBehaviorPermissionNotice(private val i18n: I18n) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Only the text pieces go through tr, while the anchor markup and link target are
        // concatenated outside it.
        SimpleHtmlView(i18n.tr("We are asking for your permission to send feature usage statistics to us. This data is anonymous and does not contain your personal information. JetBrains collects it only for internal use and will never share it with a third party. For additional details please see our ") + " <a href=\"https://vendor.example/company/privacy.html\">" + i18n.tr("privacy policy") + "</a>")
    }

}
