/*
 * Converts a nullable Compose material snackbar result into the toolbox SnackbarResult, so Compose
 * outcomes can be passed to toolbox code.
 */
package compose

import com.jetbrains.toolbox.SnackbarResult

/**
 * androidx.compose.material and com.jetbrains.toolbox have different SnackbarResult types.
 */
internal fun androidx.compose.material.SnackbarResult?.normalize(): SnackbarResult {
  return when (this) {
    androidx.compose.material.SnackbarResult.ActionPerformed -> SnackbarResult.PrimaryAction
    androidx.compose.material.SnackbarResult.Dismissed -> SnackbarResult.SecondaryAction
    // A null input is accepted and yields NoAction.
    null -> SnackbarResult.NoAction
  }
}
