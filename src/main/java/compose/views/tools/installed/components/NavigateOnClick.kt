/*
 * Returns, for a statistics manager and navigator, a no-argument click handler calling
 * navigateToShellScriptGenerationOptions.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator

internal val NavigateOnClick = { statisticsManager: StatisticsManager, navigator: Navigator ->
    {
        navigateToShellScriptGenerationOptions(statisticsManager, navigator)
    }
}
