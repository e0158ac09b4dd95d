/*
 * Wraps an update request for one installed entry as a suspending callback that a caller runs
 * inside a coroutine.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

internal class UpdateApplicationAction(
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Reads both arguments from the entry at call time, not at construction, so later changes
        // to the entry are seen.
        this.applicationManager.updateApplication(
            this.entry.feedItem.applicationType,
            this.entry.channelId
        )
    }
}
