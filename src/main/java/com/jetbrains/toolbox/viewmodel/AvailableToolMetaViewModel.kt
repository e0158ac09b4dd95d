/*
 * Derives the view state for one tool's detail page from three sources: the translation state, the
 * tool manager's available builds for that application type, and its installed tools of that type.
 * The combining lambda groups the builds by version. It takes the stable version as the default
 * distribution and builds an overview, one row per version and a footer for the default. Installed
 * status and progress come from matching installed instances by build id. install starts an
 * install of a chosen distribution in the tool manager's coroutine scope and returns without
 * waiting.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolWithStatus
import com.jetbrains.toolbox.model.ToolWithVersions
import com.jetbrains.toolbox.model.VersionWithBuilds
import com.jetbrains.toolbox.util.combineStates
import com.jetbrains.toolbox.util.mapState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

class AvailableToolMetaViewModel(toolId: ApplicationType, private val toolManager: ToolManager, i18nState: StateFlow<I18n>) {
  val state = combineStates(
      i18nState,
      toolManager.model.mapState { it.availableTools.filter { it.tool.applicationType == toolId } },
      toolManager.model.mapState { model -> model.tools.filter { it.channel.applicationType == toolId } },
  ) { i18n,
      toolBuilds: List<ToolBuild>, toolsWithStatus: List<ToolWithStatus> ->
    val tool = toolBuilds.firstOrNull()?.tool ?: error("Couldn't find meta for $toolId")
    // toSet keeps first-seen order, so versions appear in feed order. Each version collects its
    // builds in order. For example, builds v1/b1, v2/b2, v1/b3 give v1 with [b1, b3] and v2 with
    // [b2].
    val toolWithVersion = ToolWithVersions(
        tool = tool,
        versions = toolBuilds
            .map { it.version }
            .toSet()
            .map { version ->
              VersionWithBuilds(
                  version = version,
                  builds = toolBuilds.filter { it.version == version }.map { it.build }
              )
            }
    )
    // Without feed-provided links, a single translated homepage link built from the tool's name
    // and home URL is shown instead.
    val links = toolWithVersion.tool.productOverview?.additionalLinks
                ?: listOf(
                    ProductOverviewAdditionalLink("homepage",
                                                  i18n.tr("{{appName}} homepage", "appName" to tool.name),
                                                  i18n.tr(tool.homeUrl)))

    val stableVersion = toolWithVersion.stableVersionWithBuilds
    // The default distribution is the stable version's latest build, not any older build of that
    // version.
    val bestDistribution = DistributionId(toolId,
                                          stableVersion.version.name,
                                          stableVersion.latestBuild.id)

    val overview = ToolOverviewViewState(
        toolId = toolId,
        htmlDescription = tool.productOverview?.htmlDescription?.let(i18n::tr) ?: i18n.tr(tool.description),
        links = links.map { it.toToolLink(toolId, i18n) },
        bestVersionName = stableVersion.version.name,
        bestDistribution = bestDistribution,
        progress = null
    )

    val versionsViewModel = toolWithVersion.versions.map { versionWithBuilds ->
      val isVersionInstalled = toolsWithStatus.any { it.toolInstance.build.build.id == versionWithBuilds.latestBuild.id }
      // Progress is null when no installed instance has that build, or when its status carries
      // none.
      val versionProgress = toolsWithStatus.firstOrNull { it.toolInstance.build.build.id == versionWithBuilds.latestBuild.id }?.status?.progress
      val distributionId = DistributionId(
          toolId = toolId,
          versionName = versionWithBuilds.version.name,
          buildNumber = versionWithBuilds.latestBuild.id
      )
      ToolVersionViewState(
          toolId = toolId,
          distributionId = distributionId,
          toolName = tool.name,
          versionName = versionWithBuilds.version.name,
          released = versionWithBuilds.latestBuild.released,
          buildNumber = versionWithBuilds.latestBuild.id,
          isDefault = versionWithBuilds == stableVersion,
          isInstalled = isVersionInstalled,
          whatsNew = versionWithBuilds.version.whatsNew,
          progress = versionProgress,
          installFooter = ToolInstallFooterViewState(
              toolName = tool.name,
              versionName = versionWithBuilds.version.name,
              installed = isVersionInstalled,
              progress = versionProgress,
              distributionId = distributionId,
              displayVersion = false
          ),
      )
    }

    // The main footer reports installed only if the row for the default distribution is installed.
    // Other installed versions do not count.
    val anyInstalled = versionsViewModel.any { it.distributionId == bestDistribution && it.isInstalled }
    // The footer's progress is taken from the default distribution's row and is null if that row
    // has none.
    val installProgress = versionsViewModel.firstOrNull { it.distributionId == bestDistribution }?.progress
    AvailableToolMetaViewState(
        toolId = toolId,
        toolName = tool.name,
        toolOverview = overview,
        toolVersions = versionsViewModel,
        installFooter = ToolInstallFooterViewState(
            toolName = tool.name,
            versionName = stableVersion.version.name,
            installed = anyInstalled,
            progress = installProgress,
            distributionId = bestDistribution,
            displayVersion = true
        )
    )
  }

  fun install(distributionId: DistributionId) {
    // The install runs in a coroutine launched on the tool manager, so callers get no result or
    // error back from this method.
    toolManager.launch {
      // Id, version name and build number are passed as plain values, with the wrappers unpacked.
      toolManager.install(distributionId.toolId.value, distributionId.versionName, distributionId.buildNumber.value)
    }
  }
}
