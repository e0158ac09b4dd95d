/*
 * Shows a running action as a single row: a loader wrapping the localized title of the action's
 * current state, then a Cancel link. The state flow is collected, so the row recomposes whenever
 * the state changes.
 */
package compose.views.tools.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import compose.components.Loader
import jewel.getUnit

@Composable
fun InstallProgress(progress: ActionProgress) {
    val i18n = LocalI18n.current
    // Subscribing here means each new state emitted by the flow triggers recomposition, which
    // updates the title and the link's enabled flag.
    val state by progress.state.collectAsState()
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = getUnit(3))) {
        Loader {
            Text(state.title.localize(i18n))
            Spacer(Modifier.width(getUnit(2.5)))
            // The link is enabled only while the state allows cancelling and the action is not
            // already canceled. Once cancellation is registered, further clicks are blocked.
            LinkButton(text = i18n.tr("Cancel"),
                onClick = {
                    progress.cancel(trl("Cancelling…"))
                },
                enabled = state.isCancelable && !progress.state.value.isCanceled
            )
        }
    }
}
