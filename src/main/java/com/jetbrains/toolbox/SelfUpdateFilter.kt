/*
 * Lists the application quality levels that self-updates may accept.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationQuality

data class SelfUpdateFilter(
    // supported quality levels
    val levels: List<ApplicationQuality>
)
