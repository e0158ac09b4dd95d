package compose.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import navigation.Screen

suspend fun openGeneralSettings(statisticsManager: StatisticsManager, navigator: Navigator) {
    // Logs the same settings-open event as the other settings entry points.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    // Default settings screen, with no form or tab preselected.
    navigator.navigate(Screen.Settings())
}
