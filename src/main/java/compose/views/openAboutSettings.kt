package compose.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import compose.views.settings.SettingsTabs
import navigation.Screen

suspend fun openAboutSettings(statisticsManager: StatisticsManager, navigator: Navigator) {
    // Same event as the other settings openers; the target tab is not logged.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    // Opens settings directly on the About tab.
    navigator.navigate(Screen.Settings(initialSelectedTab = SettingsTabs.About))
}
