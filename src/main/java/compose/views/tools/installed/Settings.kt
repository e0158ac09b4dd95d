/*
 * Two composables each draw a two-tab screen, Settings first and About second, inside a View with
 * zero content padding and scrolling turned off. Settings builds its tabs straight from a local
 * entry model, while InstalledToolMeta collects a view model's state flow and builds them from
 * that state's settings and about parts. Each keeps the selected index in saveable state that
 * starts at 0, the Settings tab. Each hands that state and the statistics tracker to a
 * tab-selected handler.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel

import components.layout.View

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.DefaultTabSwitchContentPadding
import compose.views.tools.installed.components.InstalledToolSettings
import compose.views.tools.installed.components.ToolAbout
import compose.views.tools.installed.components.ToolSettings
import compose.views.tools.installed.components.ToolUpdateFooter

import unnamed.APP_HORIZONTAL_PADDING

/**
 * The update footer is shown only when the tool's defaultUpdate is non-null; otherwise hasFooter
 * is false.
 */
@Composable
fun Settings(tool: ApplicationManagerModelLocalEntryModel) {
    val i18n = LocalI18n.current
    val tracker = LocalStatisticsManager.current

    // View adds no padding, so each tab sets its own; About uses the app's horizontal padding at
    // the sides but keeps the tab switch's default top and bottom.
    View(
        hasFooter = tool.defaultUpdate != null,
        footerContent = { ToolUpdateFooter(tool) },
        contentPadding = PaddingValues(0.dp),
        scrollable = false,
    ) {
        // The selected tab is reset whenever another tool version is shown
        val tabState = rememberSaveable(tool.feedItem.nameAndVersion, init = { mutableStateOf(0) })

        // Item order fixes the index mapping: 0 is Settings and 1 is About, matching the initial
        // value of tabState.
        TabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    content = { ToolSettings(tool) }
                ),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("About"),
                    contentPadding = PaddingValues(
                        start = APP_HORIZONTAL_PADDING,
                        top = DefaultTabSwitchContentPadding.calculateTopPadding(),
                        end = APP_HORIZONTAL_PADDING,
                        bottom = DefaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
                    content = { ToolAbout(tool) }
                )
            ),
            selectedTabIndex = tabState.value,
            onSwitch = SettingsTabSelected(tracker, tabState, tool),
        )
    }
}

@Composable
fun InstalledToolMeta(model: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    val tracker = LocalStatisticsManager.current
    // The coroutine scope is tied to this composition, so collection runs in its context.
    val scope = rememberCoroutineScope()
    // The State object is kept separately from the delegated value so the tab handler can read the
    // latest state itself.
    val stateHolder = model.state.collectAsState(scope.coroutineContext)
    val state by stateHolder

    View(
        hasFooter = false,
        footerContent = {},
        contentPadding = PaddingValues(0.dp),
        scrollable = false,
    ) {
        // The selected tab is reset whenever the channel changes
        val tabState = rememberSaveable(state.channelId, init = { mutableStateOf(0) })

        // The tab contents read state inside their lambdas, so a new emission recomposes them
        // while the selected index stays unless channelId changes.
        TabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    content = {
                        InstalledToolSettings(state.settings, model)
                    }
                ),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("About"),
                    contentPadding = PaddingValues(
                        start = APP_HORIZONTAL_PADDING,
                        top = DefaultTabSwitchContentPadding.calculateTopPadding(),
                        end = APP_HORIZONTAL_PADDING,
                        bottom = DefaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
                    content = {
                        ToolAbout(state.about)
                    }
                )
            ),
            selectedTabIndex = tabState.value,
            onSwitch = InstalledToolMetaTabSelected(tracker, tabState, stateHolder),
        )
    }
}
