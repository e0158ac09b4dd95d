/*
 * Wraps a skip-default-update request for one installed entry as a suspending callback that a
 * caller runs inside a coroutine.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

internal class SkipDefaultUpdateItemAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Sends only the entry's application type and channel id; no other entry fields reach the
        // manager.
        this.applicationManager.skipDefaultUpdateItem(
            this.entry.feedItem.applicationType,
            this.entry.channelId
        )
    }
}
