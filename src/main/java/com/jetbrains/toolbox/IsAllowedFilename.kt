/*
 * Decides from the string alone, without touching the file system; "a.txt" passes, while "a." and
 * "a?" fail.
 */
package com.jetbrains.toolbox

/**
 * Whether this is a plain file name that every OS accepts: not blank, not "." or "..", no path
 * separators, control characters or characters that Windows forbids, no trailing dot or space.
 */
fun String.isAllowedFilename(): Boolean =
    isNotBlank() && this != "." && this != ".." && !endsWith('.') && !endsWith(' ') &&
        none { it < ' ' || it in "<>:\"/\\|?*" }

/**
 * Java-facing name for the extension.
 */
@JvmName("isAllowedFilenameOf")
fun isAllowedFilename(name: String): Boolean = name.isAllowedFilename()
