/*
 * No-argument callback returning Unit; invoking it has no effect.
 */
package compose.views

private val lambda2: () -> Unit = {}
