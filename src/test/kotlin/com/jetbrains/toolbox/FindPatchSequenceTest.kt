/*
 * Tests the search for a chain of patches. Among the chains that link two builds, it picks the one
 * with the smallest total download, and it returns null when no chain exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import kotlin.test.*

class FindPatchSequenceTest {
    private fun patch(from: String, to: String, size: Long) =
        Patch(BuildNumber(from), BuildNumber(to), currentToolPlatform, downloadUrl = "https://host/$from-$to", downloadSize = size, checksums = emptyList())

    @Test
    fun `the chain with the smallest download wins, and unconnected builds have none`() {
        val patches = listOf(patch("1", "3", 100), patch("1", "2", 10), patch("2", "3", 20), patch("3", "4", 5))
        // Worked case: 1→3→4 costs 100 + 5 = 105, while 1→2→3→4 costs 10 + 20 + 5 = 35, so the
        // three-patch chain wins.
        assertEquals(listOf(10L, 20L, 5L), findPatchSequence(BuildNumber("1"), BuildNumber("4"), patches)!!.map { it.downloadSize })
        // Every patch here leads from a lower build to a higher one, so no chain reaches 1 from 2.
        assertNull(findPatchSequence(BuildNumber("2"), BuildNumber("1"), patches))
        assertNull(findPatchSequence(BuildNumber("5"), BuildNumber("6"), patches))
    }
}
