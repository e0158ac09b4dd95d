/*
 * Pairs a list of jsoup nodes with a block-or-not flag.
 */
package compose.jewel

import org.jsoup.nodes.Node

class NodeGroup(val isBlock: Boolean, val nodes: List<Node>)
