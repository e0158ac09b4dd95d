/*
 * Renders a heading's nodes with vertical padding scaled from the style's font size by a ratio for
 * each level.
 */
package compose.jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import org.jsoup.nodes.Node

@Composable
internal fun ElementsHeaderLambda(
    style: TextStyle,
    level: Int,
    nodes: List<Node>
) {
    // getValue throws when the map has no key for this level. For example, level 2 looks up "h2".
    val ratio = Elements.paddingRatios.getValue("h$level")
    val padding = Elements.verticalPaddings(style.fontSize.value, ratio)
    Content(nodes, style, Modifier.padding(padding))
}
