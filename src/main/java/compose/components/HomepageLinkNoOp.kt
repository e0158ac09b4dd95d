/*
 * Stateless singleton callback whose invoke does nothing, for slots needing a () -> Unit.
 */
package compose.components

object HomepageLinkNoOp : () -> Unit {
	override fun invoke() = Unit
}
