/*
 * Composable row with a label, a ten-step pager and back and forward link buttons that all share
 * one remembered selected-index state. Pager clicks set the index directly, while the arrow
 * buttons step it by one, floored at 0 and capped at count - 1.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.components.LinkButton
import compose.components.WizardPager

import jewel.Label
import jewel.unit

@Composable
internal fun RowScope.KitchenSinkGradualRow() {
	val count = 10
	// Remembered across recompositions; the selection starts at the first step.
	val selectedIndexState = remember {
		mutableStateOf(0)
	}
	Row(verticalAlignment = Alignment.CenterVertically) {
		Label("Gradual:")
		Spacer(Modifier.width(1.unit))
		WizardPager(
			count = count,
			selectedIndex = selectedIndexState.value,
			onClick = remember(selectedIndexState) { GradualSelectIndex(selectedIndexState) },
		)
		Spacer(Modifier.width(2.unit))
		LinkButton(
			text = "<",
			onClick = remember(selectedIndexState) {
						  GradualDecrement(selectedIndexState)
			}
		)
		Spacer(Modifier.width(1.unit))
		LinkButton(
			text = ">",
			onClick = remember(selectedIndexState, count) {
							   // Keyed on count as well, because the cap count - 1 is fixed inside
							   // the callback when it is built.
							   GradualIncrement(count, selectedIndexState)
			}
		)
	}
}
