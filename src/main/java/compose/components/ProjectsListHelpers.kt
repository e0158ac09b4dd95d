package compose.components

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Icon
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.Project
import compose.components.layout.getTitleIconContent
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink

/** A project counts as cloned from Space when one of its repositories comes from a connected Space domain. */
internal fun isClonedFromSpace(project: LocalProject, spaceInstanceDomains: List<String>): Boolean =
    project.vcsInfo.any { it.repoProvider?.type == RepoType.Space && it.repoProvider.domain in spaceInstanceDomains }

/** Key of the self-resetting "opening" flag of a project row. */
internal fun openingKey(project: Project): String = "opening-${project.key()}"

/**
 * Built once when the file loads and shared by every Space item title, so the external-link icon
 * is never rebuilt per item.
 */
internal val titleSpaceIconContent: Map<String, InlineTextContent> =
    getTitleIconContent { Icon(JewelIcon.ExternalLink, null) }
