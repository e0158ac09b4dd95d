/*
 * Builds a local project's title. The title is marked with a Space icon and a tooltip when
 * isClonedFromSpace decides that the project came from one of the given Space domains.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import compose.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

private class ProjectsListTitleContent(
  private val project: LocalProject,
  private val spaceInstanceDomains: List<String>,
  private val i18n: I18n
) {
  @Composable
  operator fun invoke(name: String) {
    val isClonedFromSpace = isClonedFromSpace(project, spaceInstanceDomains)
    ItemTitle(
      name = name, isClonedFromSpace = isClonedFromSpace,
      titleExtraContentTooltip = i18n.tr("Project from Space"), titleExtraContent = titleSpaceIconContent
    )
  }
}
