/*
 * Draws the main menu's settings icon at 2.25 by 3 units, with a translated accessibility
 * description.
 */
package compose.views

import androidx.compose.runtime.Composable
import jewel.Icon
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.Settings
import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun MainMenuIcon(i18n: I18n) = Icon(
    key = Icon.Settings,
    contentDescription = i18n.tr("{{appName}} menu", "appName" to "Toolbox App"),
    width = 2.25.getUnit(),
    height = 3.getUnit()
)
