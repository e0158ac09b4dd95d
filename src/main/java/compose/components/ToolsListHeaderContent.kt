/*
 * Builds the fixed, non-collapsible "Installed" section of the tools list. The section's body is
 * the fast-fade content built from the filter, model, i18n and managers. Its reorderable area
 * holds the installed tool rows. The remaining parameters are passed straight to
 * InstalledToolsContent, which uses them for grouping, dragging, selection, scrolling and
 * uninstall state.
 */
package compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.layout.CollapsibleColumn

import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun ColumnScope.ToolsListHeaderContent(

    i18n: I18n,

    filter: String,
    model: ModelJson,
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,


    installedTools: List<ToolItem>,

    manuallyInstalledGroupVisible: Boolean,
    autoInstalledGroupVisible: Boolean,
    availableGroupVisible: Boolean,

    density: Float,
    listIsFiltered: Boolean,


    uninstallingToolState: MutableState<ToolUninstallInfo?>,

    selectedIndex: State<Int?>,
) {
    // trc attaches a context string to the translation lookup, so this "Installed" can be
    // translated apart from other uses of the word.
    CollapsibleColumn(
        title = i18n.trc("Installed tools list header title", "Installed"),
        titleToolbar = {},
        collapsible = false,
        body = { ToolsListFastFadeContent(filter, model, i18n, applicationManager, statisticsManager)() },
        reorderable = {
            InstalledToolsContent(
                installedTools,
                manuallyInstalledGroupVisible,
                autoInstalledGroupVisible,
                availableGroupVisible,
                density,
                listIsFiltered,
                uninstallingToolState,
                selectedIndex
            )
        }
    )
}
