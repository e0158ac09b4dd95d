/*
 * Callback that passes a clicked index straight to setSelectedIndex, with no clamping.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class GradualSelectIndex(
	private val selectedIndexState: MutableState<Int>
) : (Int) -> Unit {

	override fun invoke(it: Int) {
		KitchenSinkGradualWizard.setSelectedIndex(
			selectedIndexState,
			it
		)
	}
}
