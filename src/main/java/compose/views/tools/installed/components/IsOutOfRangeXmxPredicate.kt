package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState
import kotlin.text.toLongOrNull

/**
 * Determines if the XMX value provided is less than the "default" XMX.
 */
internal val IsOutOfRangeXmxPredicate = { inputValueState: MutableState<String>, defaultXmx: Long ->
    val inputValueToLong = inputValueState.value.toLongOrNull()
    inputValueToLong != null
            && inputValueToLong < defaultXmx
}
