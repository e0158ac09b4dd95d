package com.jetbrains.toolbox.datamodel.project

/**
 * Stores icon data and returns an id that get can resolve later.
 */
interface IconManager {
    fun get(id: IconId): String?

    fun add(iconData: String): IconId
}
