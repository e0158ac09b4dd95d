/*
 * No-argument callback stepping the shared index forward one, capped at count - 1.
 */
package compose.views

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtMost

internal class GradualIncrement(
	private val count: Int,
	private val selectedIndexState: MutableState<Int>
) : () -> Unit {

	override fun invoke() {
		// With count 10 and index 9, 9 + 1 = 10 is clamped back to 9.
		KitchenSinkGradualWizard.setSelectedIndex(
			selectedIndexState,
			(count - 1).coerceAtMost(
				KitchenSinkGradualWizard.selectedIndexOf(
					selectedIndexState
				) + 1
			)
		)
	}
}
