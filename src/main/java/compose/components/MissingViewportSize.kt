/*
 * Size provider whose every call throws IllegalStateException, never yielding a size.
 */
package compose.components

import androidx.compose.ui.unit.IntSize

private data object MissingViewportSize : () -> IntSize {
  override fun invoke(): IntSize {
    error("Missing viewport size")
  }
}
