/*
 * Lists the outcomes of validating a shell scripts directory, pairing each outcome with a short
 * message and a verbose message that names the shell scripts location.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Each case holds two localized strings, and verboseMessage is the more specific wording of
 * message.
 */
enum class ShellScriptsPathValidationResults(
    val message: LocalizableString,
    val verboseMessage: LocalizableString
) {
    Valid(trl(""), trl("")),
    NotExists(
        trl("The specified directory does not exist"),
        trl("The specified shell scripts location does not exist")
    ),
    NotDirectory(
        trl("The specified path is not a directory"),
        trl("The specified shell scripts location is not a directory")
    ),
    NotWritable(
        trl("The specified directory is not writable"),
        trl("The specified shell scripts location is not writable")
    ),
    NotInPath(
        trl("Cannot find the specified directory in the system PATH"),
        trl("Cannot find the specified shell scripts location in the system PATH")
    )
}
