package compose.views.tools.installed.components

import androidx.compose.runtime.State

/**
 * Determines if the XMX value provided is neither invalid nor out of range.
 */
internal val IsValidXmxPredicate = { isInvalidXmx: State<Boolean>, isOutOfRangeXmx: State<Boolean> ->
    !isInvalidXmx.value && !isOutOfRangeXmx.value
}
