/*
 * Shows a circular progress indicator two units square with a quarter-unit stroke, indeterminate
 * when progress is null and determinate otherwise.
 */
package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ProgressIndicator(progress: Float? = null, modifier: Modifier = Modifier) {
    // The fixed size wraps the caller's modifier, so the caller's padding or size falls inside the
    // two-unit box instead of resizing it.
    val modifier = Modifier.requiredSize(2.unit).then(modifier)
    val strokeWidth = 0.25.unit

    when (progress) {
        null -> CircularProgressIndicator(modifier = modifier, strokeWidth = strokeWidth)

        else ->
            CircularProgressIndicator(
                progress = progress,
                modifier = modifier,
                strokeWidth = strokeWidth,
            )
    }
}
