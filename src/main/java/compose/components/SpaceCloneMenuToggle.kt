/*
 * Callback that flips a menu's expanded flag each time it runs.
 */
package compose.components

import androidx.compose.runtime.MutableState

private class SpaceCloneMenuToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    expanded.value = !expanded.value
  }
}
