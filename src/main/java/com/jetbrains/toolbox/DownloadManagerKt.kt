package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Subfolder name appended to the install directory on non-mac systems.
 */
internal const val DOWNLOAD_DIR = "download"

/**
 * Used when no network timeout is configured
 */
val DEFAULT_DOWNLOAD_TIMEOUT: Duration = 10.minutes
