/*
 * Pager item click that reports its own index to onClick, except when that item is already
 * selected or onClick is null.
 */
package compose.components

// from: WizardPager
internal class PagerItemClick(private val index: Int, private val selectedIndex: Int, private val onClick: ((Int) -> Unit)?) : () -> Unit {
    override fun invoke() {
        if (index != selectedIndex) onClick?.invoke(index)
    }
}
