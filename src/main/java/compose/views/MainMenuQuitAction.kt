/*
 * Wraps quitting from the main menu as a suspending callable that passes the statistics manager
 * and a fixed reason text to exitGracefully.
 */
package compose.views

import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope

internal class MainMenuQuitAction(private val statisticsManager: StatisticsManager) {

    suspend operator fun invoke(scope: CoroutineScope) {
        exitGracefully(statisticsManager, "Quit in Main Menu clicked")
    }
}
