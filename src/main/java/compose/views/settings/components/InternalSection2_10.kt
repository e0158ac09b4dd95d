/*
 * Adds a link button to a row that opens the statistics event log by launching
 * statisticsManager.openEventLog in the given coroutine scope.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

class InternalSection2_10(val i18n: I18n, val scope: CoroutineScope, val statisticsManager: StatisticsManager) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        // The click handler only starts the coroutine, so the click returns without waiting for
        // the log to open.
        LinkButton(
            i18n.tr("Show unsent statistics…"),
            { scope.launch { statisticsManager.openEventLog() } }
        )
    }
}
