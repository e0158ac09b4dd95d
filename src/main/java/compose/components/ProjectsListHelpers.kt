package compose.components

import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.Project

/** A project counts as cloned from Space when one of its repositories comes from a connected Space domain. */
internal fun isClonedFromSpace(project: LocalProject, spaceInstanceDomains: List<String>): Boolean =
    project.vcsInfo.any { it.repoProvider?.type == RepoType.Space && it.repoProvider.domain in spaceInstanceDomains }

/** Key of the self-resetting "opening" flag of a project row. */
internal fun openingKey(project: Project): String = "opening-${project.key()}"
