package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState
import kotlin.text.toLongOrNull

/**
 * Determines if the XMX value provided is invalid (i.e. not empty and not parseable as a number).
 */
internal val IsInvalidXmxPredicate = { inputValueState: MutableState<String> ->
    val currentXmx = inputValueState.value
    currentXmx.isNotEmpty() && currentXmx.toLongOrNull() == null
}
