/*
 * Stateless singleton callback whose invoke does nothing, like HomepageLinkNoOp.
 */
package compose.components

object ToolLinkNoOp1 : () -> Unit {
	override fun invoke() = Unit
}
