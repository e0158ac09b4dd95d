/*
 * No-argument callback stepping the shared index back one, floored at zero.
 */
package compose.views

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast

internal class GradualDecrement(
	private val selectedIndexState: MutableState<Int>
) : () -> Unit {

	override fun invoke() {
		// At index 0, 0 - 1 = -1 is clamped back to 0.
		KitchenSinkGradualWizard.setSelectedIndex(
			selectedIndexState,
			0.coerceAtLeast(
				KitchenSinkGradualWizard.selectedIndexOf(
					selectedIndexState
				) - 1
			)
		)
	}
}
