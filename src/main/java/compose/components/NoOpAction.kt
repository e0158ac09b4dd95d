package compose.components

/**
 * Default action that does nothing, usable where a callback is optional; shared by places that
 * need a callback but have no behavior.
 */
internal data object NoOpAction : () -> Unit {
  override operator fun invoke() {
    Unit
  }
}
