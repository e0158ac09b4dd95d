/*
 * Composable row item showing one disabled, text-only danger button whose press action does
 * nothing.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import jewel.Button

@Composable
internal fun RowScope.KitchenSinkDangerButtonRow() {
	Button(
		text = "Button danger text disabled",
		enabled = false,
		danger = true,
		textOnly = true,
		onPress = KitchenSinkEmptyAction,
	)
}
