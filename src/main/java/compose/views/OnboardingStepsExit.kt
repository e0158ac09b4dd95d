/*
 * Suspending action that ends the application through the graceful-exit routine, passing the
 * statistics manager and a fixed reason.
 */
package compose.views

import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.manager.StatisticsManager

internal class OnboardingStepsExit(private val statisticsManager: StatisticsManager) {
    suspend operator fun invoke() {
        exitGracefully(statisticsManager, "Exit for Licence Agreement in Onboarding clicked")
    }
}
