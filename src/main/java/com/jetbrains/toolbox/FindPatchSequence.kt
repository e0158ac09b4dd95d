/*
 * Searches the patch graph breadth-first from the installed build, keeping for each build the
 * cheapest chain seen so far and re-queueing a build whenever a strictly cheaper chain reaches it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.model.ToolPatch

/**
 * The chain of [patches] leading from build [from] to build [to] with the smallest total download;
 * null when no chain connects them.
 */
fun findPatchSequence(from: BuildNumber, to: BuildNumber, patches: List<Patch>): List<ToolPatch>? {
    val best = mutableMapOf(from to (0L to emptyList<Patch>()))
    val queue = ArrayDeque(listOf(from))
    while (queue.isNotEmpty()) {
        val build = queue.removeFirst()
        val (size, chain) = best.getValue(build)
        patches.filter { it.buildNumberFrom == build }.forEach { patch ->
            val newSize = size + patch.downloadSize
            // At equal cost, the chain found first is kept.
            if (best[patch.buildNumberTo]?.let { it.first <= newSize } != true) {
                best[patch.buildNumberTo] = newSize to chain + patch
                queue.addLast(patch.buildNumberTo)
            }
        }
    }
    // When from equals to, the answer is null, not an empty chain.
    return best[to]?.second?.takeIf { from != to }?.map { ToolPatch(it) }
}
