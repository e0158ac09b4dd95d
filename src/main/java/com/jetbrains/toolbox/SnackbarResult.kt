/*
 * Reports which action, if any, closed a snackbar.
 */
package com.jetbrains.toolbox

/** How a snackbar was closed. */
enum class SnackbarResult {
    PrimaryAction,
    SecondaryAction,
    NoAction,
}
