/*
 * Shows an "Update all" link that fades in only while the filter is empty and at least one local
 * entry has a defaultUpdate and no progress. Both the link and a hotkey start
 * updateAllInstalledApplications in a coroutine launched on applicationManager. Only the link logs
 * a usage statistic first.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.decorations.FastFadeInOut
import compose.jewel.BoxWithHotkey
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

internal class ToolsListFastFadeContent(
    val filter: String,
    val model: ModelJson,
    val i18n: I18n,
    val applicationManager: ApplicationManager,
    val statisticsManager: StatisticsManager
) {
    @Composable
    operator fun invoke() {
        // Example: with an empty filter and one local entry whose defaultUpdate is set and
        // progress is null, the link shows. Typing any filter text hides it.
        FastFadeInOut(
            filter.isEmpty() && model.local.any { it.defaultUpdate != null && it.progress == null }
        ) {
                val updateAllUpdatableTools = {
                    applicationManager.launch {
                        applicationManager.updateAllInstalledApplications()
                    }

                    Unit
                }
                val updateAll = i18n.tr("Update all")

                // Logs an UPDATE_ALL action with a MOUSE generator, then updates. The hotkey path
                // below skips this logging.
                val logUpdateAll = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
                        action = FusEnums.UIAction.UPDATE_ALL
                        generator = FusEnums.UIGenerator.MOUSE
                    }

                    updateAllUpdatableTools()
                }

                BoxWithHotkey(
                    compose.navigation.UpdateAll,
                    updateAll,
                    updateAllUpdatableTools,
                    {
                        LinkButton(updateAll, logUpdateAll)
                    })
            }
    }
}
