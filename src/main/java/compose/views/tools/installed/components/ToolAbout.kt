/*
 * Renders a tool's About section: a tool card with no horizontal padding but the default card top
 * and bottom padding, then a delimiter, then the tool's links ending in an other-versions link.
 * One overload takes the local entry model, and the other takes an InstalledToolAboutViewState.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.viewmodel.InstalledToolAboutViewState

import components.layout.ViewDelimiter

import compose.components.OtherVersionsLink
import compose.components.ToolLinks
import compose.components.layout.defaultCardContentPadding

import compose.views.tools.available.ToolOverviewTabs
import jewel.getUnit
import navigation.Screen

@Composable
fun ToolAbout(tool: ApplicationManagerModelLocalEntryModel) {
    val manager = LocalApplicationManager.current
    // Collecting the manager state as Compose state makes this recompose when the remote list
    // changes, and that list decides the link flag below.
    val state by manager.state.collectAsState()

    ToolCard(
        tool, PaddingValues(
            start = getUnit(0),
            top = defaultCardContentPadding.calculateTopPadding(),
            end = getUnit(0),
            bottom = defaultCardContentPadding.calculateBottomPadding()
        )
    )
    ViewDelimiter()
    ToolLinks(tool.feedItem) {
        // The flag is true only when some remote entry has the same application type as this tool.
        OtherVersionsLink(
            tool.feedItem.applicationType,
            tool.feedItem.name,
            state.remote.any { it.feedItem.applicationType == tool.feedItem.applicationType })
    }
}

@Composable
fun ToolAbout(about: InstalledToolAboutViewState) {
    // Uses the same padding as the other overload, but the view state supplies the links and the
    // other-versions flag directly instead of scanning remote entries.
    ToolCard(
        about, PaddingValues(
            start = getUnit(0),
            top = defaultCardContentPadding.calculateTopPadding(),
            end = getUnit(0),
            bottom = defaultCardContentPadding.calculateBottomPadding()
        )
    )
    ViewDelimiter()
    ToolLinks(about.links) {
        // The new model's versions: the tool page's Versions tab.
        OtherVersionsLink(about.toolId, about.toolName, about.allowOtherVersionsLink, Screen.NewAvailableTool(about.toolId, about.toolName, ToolOverviewTabs.Versions))
    }
}
