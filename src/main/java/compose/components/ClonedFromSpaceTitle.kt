/*
 * Renders a project's title row with a translated Space tooltip and icon, marking it as cloned
 * according to a check of the project against the given Space instance domains.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import compose.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

internal class ClonedFromSpaceTitle(
    private val project: LocalProject,
    private val spaceInstanceDomains: List<String>,
    private val i18n: I18n,
) {

    @Composable
    operator fun invoke(it: String) {
        // Recomputed on every recomposition from the project and the domain list, then passed as
        // ItemTitle's cloned argument.
        val isClonedFromSpace = isClonedFromSpace(project, spaceInstanceDomains)
        ItemTitle(
            name = project.name,
            cloned = isClonedFromSpace,
            tooltip = i18n.tr("Project from Space"),
            icon = titleSpaceIconContent,
        )
    }
}
