/*
 * Shows a centred busy screen that fills the available space inside the default view paddings,
 * with the progress indicator stacked above the message.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import components.layout.defaultViewContentPaddings
import jewel.Label
import jewel.ProgressIndicator
import jewel.getUnit

/**
 * Component with a label text and an infinite progress bar
 * @param message - label content
 */
@Composable
fun ModalAction(message: String) {

    // The indicator and label are spaced one unit apart, and the pair is centred on both axes
    // rather than pinned to the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(getUnit(1), Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Declared before the label, so the indicator appears above the message.
        ProgressIndicator()
        Label(message)
    }
}
