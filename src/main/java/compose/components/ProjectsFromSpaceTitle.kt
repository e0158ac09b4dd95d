/*
 * Renders the heading for an organization's Space project group, always marked as cloned and
 * labeled with the translated Projects from Space tooltip.
 */
package compose.components

import androidx.compose.runtime.Composable
import compose.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

internal class ProjectsFromSpaceTitle(private val organizationName: String, private val i18n: I18n) {

    @Composable
    operator fun invoke() {
        ItemTitle(
            name = organizationName,
            cloned = true,
            tooltip = i18n.tr("Projects from Space"),
            icon = titleSpaceIconContent,
        )
    }
}
