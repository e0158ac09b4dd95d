/*
 * Holds a list of local projects together with a last-modified timestamp, and compares and hashes
 * items by both values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.LocalProject

/**
 * In-Memory DTO for the project list.
 */
class ProjectCacheItem(
	val projects: List<LocalProject>,
	val lastModified: Long
) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// An exact class match is required, so subclass instances never compare equal.
		if (javaClass != other?.javaClass) return false
		other as ProjectCacheItem
		if (projects != other.projects) return false
		if (lastModified != other.lastModified) return false
		return true
	}

	override fun hashCode(): Int {
		var result = projects.hashCode()
		// The usual 31-multiplier combination of both field hashes keeps hashing consistent with
		// the fields equals compares.
		result = 31 * result + lastModified.hashCode()
		return result
	}

	override fun toString(): String = "ProjectCacheItem(projects=$projects, lastModified=$lastModified)"
}
