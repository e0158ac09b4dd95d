/*
 * Both composables draw an available tool's detail screen as a tab switch with Overview and
 * Versions sections inside a View. That View shows an install footer only while the Overview tab
 * is selected and the tool is not yet installed. The first one works from a remote entry model
 * plus the application manager's state; the second reads a view model's state flow and passes its
 * State holder to the sections. The selected tab is a MutableState the caller can hoist, and its
 * ordinal picks the shown tab.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewModel

import components.layout.View

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.views.tools.available.components.ToolInstallFooter

import jewel.unit

@Composable
fun Overview(
    tool: ApplicationManagerModelRemoteEntryModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val applicationManagerState by applicationManager.state.collectAsState()
    // The remote entry is matched against local entries; when nothing matches, localTool and
    // therefore progress are null.
    val localTool = applicationManagerState.matchLocalEntry(tool)
    val progress = localTool?.progress
    // Recomputed only when progress or the installed build count changes, e.g. an install
    // finishing turns progress to null and adds the feed build, so the value flips to true and the
    // footer hides.
    val alreadyInstalled =
        remember(progress, tool.installedBuilds.size) {
            mutableStateOf(
                progress == null &&
                        tool.installedBuilds.contains(tool.feedItem.build),
            )
        }
    // The footer hides on the Versions tab regardless of install state.
    val actionBarVisible = (selectedTab.value == ToolOverviewTabs.Overview && !alreadyInstalled.value)

    View(
        actionBarVisible = actionBarVisible,
        actionBar = { ToolInstallFooter(tool, onInstallEvent = LogAvailableToolInstall(tool, statisticsManager)) },
        contentPadding = PaddingValues(0.unit),
        scrollable = false,
    ) {
        // The tab index comes from the enum ordinal, so this list must follow the declaration
        // order of ToolOverviewTabs.
        TabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(i18n.tr("Overview")) { ToolOverviewSection(tool).Content() },
                TabSwitchItemTitleImpl(i18n.tr("Versions"), scrollable = false) {
                    ToolVersionsSection(
                        tool = tool,
                        statisticsManager = statisticsManager
                    ).Content()
                },
            ),
            selectedTabIndex = selectedTab.value.ordinal,
            onSwitch = OverviewTabSelection(selectedTab, statisticsManager),
        )
    }

    // A tool that is not installed counts as explored once its overview has been shown
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once per entry into composition, so freshness is
        // written at most once per showing.
        if (tool.installedBuilds.isEmpty()) {
            storageManager.setToolFreshness(
                tool.feedItem.applicationType,
                tool.feedItem.launched?.date,
                Freshness.Explored,
            )
        }
    }
}

@Composable
fun Overview(
    toolMeta: AvailableToolMetaViewModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The State holder is kept alongside the delegated value so sections can read the latest state
    // themselves instead of a snapshot.
    val stateHolder = toolMeta.state.collectAsState()
    val state by stateHolder
    val progress = state.toolOverview.progress
    val alreadyInstalled =
        remember(progress) {
            mutableStateOf(
                progress == null &&
                        state.toolVersions.any { it.isInstalled && it.distributionId == state.toolOverview.bestDistribution }
            )
        }
    val actionBarVisible = (selectedTab.value == ToolOverviewTabs.Overview && !alreadyInstalled.value)

    View(
        actionBarVisible = actionBarVisible,
        actionBar = {
            ToolInstallFooter(
                installFooter = state.installFooter,
                install = InstallToolFunction(toolMeta),
            )
        },
        contentPadding = PaddingValues(0.unit),
        scrollable = false,
    ) {
        TabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(i18n.tr("Overview")) {
                    StateToolOverviewSection(stateHolder).Content()
                },
                TabSwitchItemTitleImpl(i18n.tr("Versions"), scrollable = false) {
                    StateToolVersionsSection(
                        state = stateHolder,
                        statisticsManager = statisticsManager
                    ).Content()
                },
            ),
            selectedTabIndex = selectedTab.value.ordinal,
            onSwitch = OverviewTabSelection(selectedTab, statisticsManager),
        )
    }
}
