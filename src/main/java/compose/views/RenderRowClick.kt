/*
 * A singleton () -> Unit whose invoke does nothing, usable as a callback.
 */
package compose.views

object RenderRowClick : () -> Unit {

    override fun invoke() {}

}
