/*
 * Wraps a downgrade request for one installed entry as a suspending callback, so a caller can run
 * it later inside a coroutine.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

internal class DowngradeApplicationAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    /**
     * Passes the entry's application type and channel id to the manager's downgrade call, read
     * when the callback runs.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        this.applicationManager.downgradeApplication(
            this.entry.feedItem.applicationType,
            this.entry.channelId
        )
    }
}
