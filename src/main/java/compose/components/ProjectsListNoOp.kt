/*
 * A function object whose invocation does nothing, for use as an empty callback.
 */
package compose.components

private object ProjectsListNoOp : () -> Unit {
  override fun invoke() {
    // nothing here
  }
}
