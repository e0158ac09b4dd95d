/*
 * Pushes the manager's current application statuses into its state flow when called.
 */
package com.jetbrains.toolbox

internal class ApplicationStatusesPublisher(private val manager: ApplicationManagerImpl) {
    suspend fun publish() {
        manager._state.emit(manager.getApplicationStatuses())
    }
}
