/*
 * Two overloads of a composable show a non-scrolling grid of tool versions with the default top
 * and bottom padding and no side padding. Each logs an install usage event, marked as coming from
 * the other-versions view, when an item's install is triggered. They differ only in their input
 * and in where the logged tool id and build come from.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import components.layout.View
import components.layout.defaultViewContentPaddings
import compose.components.ToolVersionsGrid

@Composable
internal fun OtherVersions(
    tool: ApplicationManagerModelRemoteEntryModel
) = View(
    scrollable = false,
    // Keep the default vertical paddings but drop the horizontal ones
    contentPadding = PaddingValues(
        start = 0.dp,
        top = defaultViewContentPaddings.calculateTopPadding(),
        end = 0.dp,
        bottom = defaultViewContentPaddings.calculateBottomPadding()
    )
) {
    // Read during composition so that the install callback, which runs later, uses the captured
    // manager.
    val statisticsManager = LocalStatisticsManager.current
    ToolVersionsGrid(
        tool,
        onItemInstall = { availableVersion, generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                action = FusEnums.UIAction.INSTALL
                // The qualifier is needed because the callback's generator parameter shadows the
                // builder property of the same name.
                this.generator = generator
                // The qualifier is needed because the function's tool parameter shadows the
                // builder property.
                this.tool = availableVersion.applicationType
                build = availableVersion.build
                source = FusEnums.UISource.OTHER_VERSIONS
            }
        }
    )
}

/**
 * Same layout and logging as the overload above, fed with prepared version view states.
 */
@Composable
internal fun OtherVersions(toolVersions: List<ToolVersionViewState>) = View(
    scrollable = false,
    contentPadding = PaddingValues(
        start = 0.dp,
        top = defaultViewContentPaddings.calculateTopPadding(),
        end = 0.dp,
        bottom = defaultViewContentPaddings.calculateBottomPadding()
    )
) {
    val statisticsManager = LocalStatisticsManager.current
    ToolVersionsGrid(
        toolVersions,
        onItemInstall = { toolVersionEntry, generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                action = FusEnums.UIAction.INSTALL
                this.generator = generator
                // No parameter named tool exists here, so the unqualified name sets the builder
                // property.
                tool = toolVersionEntry.toolId
                build = toolVersionEntry.buildNumber
                source = FusEnums.UISource.OTHER_VERSIONS
            }
        }
    )
}
