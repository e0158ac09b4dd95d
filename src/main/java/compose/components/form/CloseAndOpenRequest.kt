/*
 * Builds a handler that cancels any stored closing job before requesting open, so a pending
 * dismissal can't close the reopened help.
 */
package compose.components.form

import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

private fun CloseAndOpenRequest(
    closingJob: Ref.ObjectRef<Job>,
    onOpenRequest: () -> Unit
): () -> Unit {
    return {
        closingJob.element?.cancel()
        onOpenRequest()
    }
}
