/*
 * Shows the agreement text from the end-user agreement manager as simple HTML inside a
 * ScrollableColumn, so long text scrolls and gets a scrollbar.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import components.layout.ScrollableColumn
import compose.jewel.SimpleHtmlView

/**
 * The end-user agreement text (the eua.html resource) in a scrolling column.
 */
@Composable
fun EuaText(modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues(0.dp)) {
    ScrollableColumn(modifier, contentPadding = contentPadding) {
        // Read from a composition local, so the agreement manager must be provided somewhere above
        // this call.
        SimpleHtmlView(LocalEndUserAgreementManager.current.euaText)
    }
}
