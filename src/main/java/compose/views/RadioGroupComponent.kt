/*
 * Renders a three-item RadioButtonGroup whose selected value is kept in remembered state. The
 * group's change callback updates that state, so each click recomposes the group with the new
 * selection.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import jewel.RadioButtonGroup
import jewel.RadioItem
import unnamed.WARNING_TEXT_COLOR

/**
 * RadioButtonGroup with state change on click
 */
internal object RadioGroupComponent : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope): Unit = with(receiver) {
        // The list is rebuilt on every recomposition; item 2 takes WARNING_TEXT_COLOR's current
        // value as its color, and item 3 is built with enabled = false.
        val data = listOf(
            RadioItem(
                label = "Item 1",
                value = "1",
                description = "Item 1 description"
            ),
            RadioItem(
                label = "Item 2",
                value = "2",
                color = WARNING_TEXT_COLOR.current,
                description = "Item 2 description"
            ),
            RadioItem(
                label = "Item 3 disabled",
                value = "3",
                enabled = false,
                description = "Item 3 description"
            ),
        )
        // The first selection is the first item's value, "1"; remember keeps later choices across
        // recompositions.
        val radioButtonGroupState = remember { mutableStateOf(data[0].value) }
        RadioButtonGroup(data, radioButtonGroupState.value) {
            // Stores the value the group reports, which the next recomposition passes back as the
            // selection.
            radioButtonGroupState.value = it
        }
    }
}
