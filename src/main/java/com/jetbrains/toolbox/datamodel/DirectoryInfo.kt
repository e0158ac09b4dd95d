/*
 * Immutable record of a directory's size and its last modified and accessed times.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant

data class DirectoryInfo(val size: Long, val lastModified: Instant, val lastAccessed: Instant)
