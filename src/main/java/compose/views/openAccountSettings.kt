package compose.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.form.FormFields
import compose.navigation.Navigator
import navigation.Screen

suspend fun openAccountSettings(statisticsManager: StatisticsManager, navigator: Navigator) {
    // The statistics event is logged before navigating, so it is recorded even if navigation
    // fails.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    // Opens settings with the account form selected rather than the default one.
    navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.Account))
}
