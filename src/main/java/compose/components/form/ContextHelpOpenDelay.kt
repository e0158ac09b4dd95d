/*
 * Forwards the open callback to delayOnOpenRequest and suspends until it returns.
 */
package compose.components.form

private suspend fun ContextHelpOpenDelay(onOpenRequest: () -> Unit) {
    delayOnOpenRequest(onOpenRequest)
}
