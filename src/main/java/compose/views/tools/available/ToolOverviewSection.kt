/*
 * Renders the overview of a fixed remote entry model with the app's horizontal padding; unlike
 * StateToolOverviewSection, it takes the model directly instead of through a Compose State holder.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import compose.views.tools.available.components.ToolOverview
import unnamed.APP_HORIZONTAL_PADDING

internal class ToolOverviewSection(private val tool: ApplicationManagerModelRemoteEntryModel) {
    @Composable
    fun Content() {
        ToolOverview(
            tool,
            modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)
        )
    }
}
