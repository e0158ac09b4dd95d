/*
 * Acts as the exit callback for the end-user agreement. It hides the window right away, then runs
 * a graceful exit on the given coroutine scope, passing a reason string.
 */
package compose.views

import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.ApplicationWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HideWindowAndExit(
    private val applicationWindow: ApplicationWindow,
    private val coroutineScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
) : () -> Unit {
    override fun invoke() {
        // Hiding happens synchronously, so the window disappears before the asynchronous exit
        // finishes; a null window is simply skipped.
        applicationWindow.window?.isVisible = false
        coroutineScope.launch { exitGracefully(statisticsManager, "Exit button in EUA clicked") }
    }
}
