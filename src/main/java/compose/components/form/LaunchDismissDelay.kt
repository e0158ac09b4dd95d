/*
 * Builds a handler that runs delayOnDismissRequest in a new coroutine in the given scope.
 */
package compose.components.form

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

private fun LaunchDismissDelay(
    closingJob: Ref.ObjectRef<Job>,
    scope: CoroutineScope,
    onDismissRequest: () -> Unit
): () -> Unit {
    return {
        // The job is stored in the shared reference so that any holder of that reference can
        // cancel it.
        closingJob.element = scope.launch { delayOnDismissRequest(onDismissRequest) }
    }
}
