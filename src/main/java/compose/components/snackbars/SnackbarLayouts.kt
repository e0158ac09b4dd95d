/*
 * Assembles the app's snackbars. A host draws each SnackbarData on a rounded, dialog-coloured
 * surface, and three layouts cover text alone, actions below the text, and a body that scrolls.
 * Action content is built only when the data carries an action label. Measuring and the text style
 * are left to the policies and helpers named here.
 */
package compose.components.snackbars

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.components.VerticalScrollbar
import jewel.unit
import unnamed.DIALOG_BACKGROUND

/**
 * Minimum heights for one line and for two lines of snackbar text.
 */
val SnackbarMinHeightOneLine: Dp = 48.dp
val SnackbarMinHeightTwoLines: Dp = 68.dp

/** A snackbar of text alone, centred vertically in one- or two-line height. */
@Composable
fun TextOnlySnackbar(content: @Composable () -> Unit) {
    // Measuring is done by TextOnlySnackbarMeasurePolicy; the padding adds 0.75 units above and
    // below.
    Layout(content, Modifier.padding(vertical = 0.75.unit), TextOnlySnackbarMeasurePolicy)
}

/** A snackbar whose actions go on their own line below the text. */
@Composable
fun NewLineButtonSnackbar(content: @Composable () -> Unit, action: @Composable () -> Unit) {
    // Padding only at the top separates the text from the snackbar's edge, and the actions sit 1.5
    // units below the text.
    Column(Modifier.padding(top = 2.unit), verticalArrangement = Arrangement.spacedBy(1.5.unit)) {
        content()
        action()
    }
}

/** The snackbar body: at most 20 units high, scrolling beyond that with a scrollbar at its end. */
@Composable
fun snackbarBodyContent(content: @Composable () -> Unit) {
    val scrollState = rememberScrollState()
    Layout({
        // heightIn caps the box at 20 units, and verticalScroll lets taller content scroll inside
        // it.
        Box(Modifier.heightIn(max = 20.unit).verticalScroll(scrollState)) { content() }
        // maxValue is above 0 only when the content is taller than the cap, so the first argument
        // is false for short bodies.
        VerticalScrollbar(scrollState.maxValue > 0, rememberScrollbarAdapter(scrollState))
    }, measurePolicy = SnackbarBodyContentMeasurePolicy)
}

/** Shows the app's snackbars: title and body from "title|body", action buttons from "primary|secondary". */
@Composable
fun AppSnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // Draws the host's current snackbar at most 60 units wide, with a 2-unit margin and 2 units of
    // inner horizontal padding.
    SnackbarHost(hostState, modifier) { data ->
        Surface(
            Modifier.padding(2.unit).widthIn(max = 60.unit),
            shape = RoundedCornerShape(1.unit),
            color = DIALOG_BACKGROUND.current,
            elevation = 6.dp,
        ) {
            Box(Modifier.padding(horizontal = 2.unit)) {
                // action is null when the data has no action label; the call below is an extension
                // on that nullable value.
                val action: (@Composable () -> Unit)? = data.actionLabel?.let { label -> { SnackbarActionContent(label, data) } }
                action.DismissableSnackbarTextStyleContent { SnackbarContentLambda(data) }
            }
        }
    }
}
