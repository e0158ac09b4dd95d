/*
 * Builds, from a statistics manager and navigator, a callback that ignores its string and calls
 * navigateToShellScriptGenerationOptions.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator

internal val NameEditedNavigator = { statisticsManager: StatisticsManager, navigator: Navigator ->
    { _: String ->
        navigateToShellScriptGenerationOptions(statisticsManager, navigator)
    }
}
