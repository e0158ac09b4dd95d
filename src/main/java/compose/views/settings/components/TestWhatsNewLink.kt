/*
 * Renders a link button inside a row that opens the Test What's new screen through the navigator.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton
import compose.navigation.Navigator
import name.kropp.kotlinx.gettext.I18n
import navigation.Screen

@Composable
internal fun RowScope.testWhatsNewLink(i18n: I18n, navigator: Navigator) {
    LinkButton(i18n.tr("Test What's new\u2026")) {
        // Each click navigates with a new screen instance.
        navigator.navigate(Screen.TestWhatsNew())
    }
}
