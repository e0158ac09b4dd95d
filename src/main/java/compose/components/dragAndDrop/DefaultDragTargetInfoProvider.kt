/*
 * Supplies no drag target info: invoking it always returns null.
 */
package compose.components.dragAndDrop

internal object DefaultDragTargetInfoProvider : (() -> DragTargetInfo?) {

    override fun invoke(): DragTargetInfo? = null

}
