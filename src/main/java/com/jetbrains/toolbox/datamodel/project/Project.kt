/*
 * Defines the sealed, serializable base type for projects, which are naturally ordered by display
 * path and then by name.
 */
package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.Serializable

@Serializable
sealed class Project : Comparable<Project> {
    companion object {
        private val displayPathComparator = Comparator<Project> { a, b -> compareValues(a.displayPath, b.displayPath) }
        /**
         * Compares by display path first and falls back to name only on a tie; for example, equal
         * paths with names "x" and "y" give a negative result.
         */
        private val projectComparator = Comparator<Project> { a, b ->
            val previousCompare = displayPathComparator.compare(a, b)
            if (previousCompare != 0) previousCompare
            else compareValues(a.name, b.name)
        }
    }

    /**
     * Human-readable name of the project.
     */
    abstract val name: String
    /**
     * Human-readable path of the project, used as the primary sort key.
     */
    abstract val displayPath: String
    abstract fun key(): String

    /**
     * Delegates to the shared comparator, so sorting a project list uses the path-then-name order.
     */
    override fun compareTo(other: Project): Int {
        return projectComparator.compare(this, other)
    }
}
