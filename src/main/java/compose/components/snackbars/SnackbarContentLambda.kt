/*
 * Shows a snackbar message in the surface's content color at full opacity. The message is split
 * into an optional title and a body. When there is a title, it is stacked above the body with
 * vertical spacing.
 */
package compose.components.snackbars

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarData
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.Strings
import compose.components.layout.VerticalZebra
import jewel.dialogTitle
import jewel.unit

@Composable
internal fun SnackbarContentLambda(snackbarData: SnackbarData) {
    // Setting the content alpha to 1 overrides any inherited alpha, so the snackbar text is not
    // dimmed.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colors.onSurface,
        LocalContentAlpha provides 1f
    ) {
        val contents = Strings.split(snackbarData.message)
        // When the first part of the split is null or empty, there is no title and only the body
        // is shown. A null body shows as empty text.
        if (contents.string1.isNullOrEmpty()) {
            snackbarBodyContent { Text(contents.string2.orEmpty()) }
        } else {
            VerticalZebra(0.75.unit) {
                Text(contents.string1, style = MaterialTheme.typography.dialogTitle)
                snackbarBodyContent { Text(contents.string2.orEmpty()) }
            }
        }
    }
}
