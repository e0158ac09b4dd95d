/*
 * Returns, for a statistics manager and navigator, a string callback that discards its argument
 * and calls navigateToShellScriptGenerationOptions.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator

internal val NameSubmittedNavigator = { statisticsManager: StatisticsManager, navigator: Navigator ->
    { _: String ->
        navigateToShellScriptGenerationOptions(statisticsManager, navigator)
    }
}
