package compose.components

/**
 * A shared action that does nothing, for places that need a callback but have no behavior.
 */
internal object NoOpAction : () -> Unit {
    override operator fun invoke() {}
}
