package compose.components

/**
 * Default action that does nothing, usable where a callback is optional.
 */
private data object NoOpAction : () -> Unit {
  override fun invoke() {
    Unit
  }
}
