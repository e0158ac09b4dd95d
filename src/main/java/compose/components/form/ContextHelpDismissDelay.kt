/*
 * Forwards the dismiss callback to delayOnDismissRequest and suspends until it returns.
 */
package compose.components.form

private suspend fun ContextHelpDismissDelay(onDismissRequest: () -> Unit) {
    delayOnDismissRequest(onDismissRequest)
}
