/*
 * Renders the tool overview from a view-state holder, using the app's horizontal padding.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.AvailableToolMetaViewState
import compose.views.tools.available.components.ToolOverview
import unnamed.APP_HORIZONTAL_PADDING

internal class StateToolOverviewSection(private val state: State<AvailableToolMetaViewState>) {
    @Composable
    fun Content() {
        // Reading state.value inside the composable subscribes it to that State, so a new
        // AvailableToolMetaViewState triggers recomposition with its toolOverview.
        ToolOverview(
            state.value.toolOverview,
            modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)
        )
    }
}
