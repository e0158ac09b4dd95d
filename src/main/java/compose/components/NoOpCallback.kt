/*
 * No-argument callback that does nothing; private to this file.
 */
package compose.components

private data object NoOpCallback : () -> Unit {
  override fun invoke() {
    Unit
  }
}
