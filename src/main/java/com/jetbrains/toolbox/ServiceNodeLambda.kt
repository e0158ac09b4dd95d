/*
 * Adapts a DOM NodeList into a function from an index to the Node at that index.
 */
package com.jetbrains.toolbox

import org.w3c.dom.Node
import org.w3c.dom.NodeList

class ServiceNodeLambda(private val services: NodeList) : (Int) -> Node {
    override fun invoke(index: Int): Node = services.item(index)
}
