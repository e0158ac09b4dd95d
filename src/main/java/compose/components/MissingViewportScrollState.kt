/*
 * Scroll-state provider that throws IllegalStateException on every call, never returning a state.
 */
package compose.components

import androidx.compose.foundation.ScrollState

private data object MissingViewportScrollState : () -> ScrollState {
  override fun invoke(): ScrollState {
    error("Missing viewport scroll state")
  }
}
