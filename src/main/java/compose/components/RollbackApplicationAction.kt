/*
 * Wraps a rollback request for one installed entry as a suspending callback that a caller runs
 * inside a coroutine.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

internal class RollbackApplicationAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Identifies the target by the entry's application type and channel id, both read when the
        // callback runs.
        this.applicationManager.rollbackApplication(
            this.entry.feedItem.applicationType,
            this.entry.channelId
        )
    }
}
