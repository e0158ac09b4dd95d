/*
 * Wraps an update request for one installed entry as a suspending callback, calling the same
 * manager method with the same arguments as UpdateApplicationAction.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

internal class UpdateApplicationOnceAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Arguments come from the entry's feed item application type and its channel id.
        this.applicationManager.updateApplication(
            this.entry.feedItem.applicationType,
            this.entry.channelId
        )
    }
}
