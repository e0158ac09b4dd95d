/*
 * Index-pair callback that applies move(from, to) to a newly built mutable list of the shown
 * tools' keys.
 */
package compose.components

import compose.components.dragAndDrop.move

private class ShownToolsMoveAction(
  private val shownInstalledTools: List<NewToolItem>,
) : (Int, Int) -> Unit {
  override fun invoke(from: Int, to: Int) {
    shownInstalledTools.map { it.key }.toMutableList().move(from, to)
  }
}
