/*
 * Maps icon IDs to data-URL icons and returns an ID for each added icon.
 */
package com.jetbrains.toolbox.datamodel.project

import com.jetbrains.toolbox.feed.DataUrl

interface IconManager {
    operator fun get(iconId: IconId): DataUrl?

    fun add(icon: DataUrl): IconId
}
