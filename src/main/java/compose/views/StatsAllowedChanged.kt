/*
 * Writes the new statistics choice into the state shared with AcceptAndNavigate.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class StatsAllowedChanged(private val statsAllowed: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) {
        statsAllowed.value = allowed
    }
}
