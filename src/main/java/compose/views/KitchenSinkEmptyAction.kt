/*
 * Shared no-op lambda for controls that need a press handler.
 */
package compose.views

internal val KitchenSinkEmptyAction = {}
