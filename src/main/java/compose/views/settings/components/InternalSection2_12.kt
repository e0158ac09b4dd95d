/*
 * Adds a "Force submit statistics" link button to a row, and each click launches a coroutine that
 * forces an analytics dump and then shows a snackbar saying statistics were sent.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

class InternalSection2_12(
    val i18n: I18n,
    val scope: CoroutineScope,
    val statisticsManager: StatisticsManager,
    val snackbarManager: SnackbarManager
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        LinkButton(
            i18n.tr("Force submit statistics"),
            {
                scope.launch {
                    statisticsManager.forcedDumpJBAnalytics()
                    // This runs only after forcedDumpJBAnalytics returns in the same coroutine, so
                    // if the dump throws, no snackbar appears.
                    snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
                }
            }
        )
    }
}
