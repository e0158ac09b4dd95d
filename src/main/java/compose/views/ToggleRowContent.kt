/*
 * Shows two toggles side by side that read one remembered Boolean. The first writes it back on
 * change. The second is disabled and has an empty setter, so it only mirrors the first.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import jewel.Toggle
import jewel.getUnit

@Composable
internal fun RowScope.ToggleRowContent() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(getUnit(2)),
        verticalAlignment = Alignment.Top,
    ) {
        var toggleState by remember { mutableStateOf(false) }

        Toggle(toggleState, setToggleState = { toggleState = it })
        // The empty setter drops any change request from this toggle.
        Toggle(toggleState, setToggleState = {}, enabled = false)
    }
}
