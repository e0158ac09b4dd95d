/*
 * Builds a click handler that reports the inverse of the captured value.
 */
package compose.components.form

private fun BooleanPreferenceToggleClick(
    onChange: (Boolean) -> Unit,
    value: Boolean
): () -> Unit {
    return {
        onChange(!value)
    }
}
