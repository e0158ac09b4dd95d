/*
 * Shows a note that a log of events is saved before each statistics aggregation, only while
 * statistics are turned off in the settings.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.FastVerticalExpandTransition
import compose.components.decorations.FastVerticalShrinkTransition
import compose.components.layout.VerticalZebraScope
import androidx.compose.runtime.State

class InternalSection2_11(val settingsDelegate: State<SelfSettings>) : @Composable (VerticalZebraScope) -> Unit {
    @Composable
    override fun invoke(receiver: VerticalZebraScope): Unit = with(receiver) {
        // Visibility is tied to settingsDelegate, so turning statistics off expands and fades the
        // note in, and turning them back on shrinks and fades it out.
        FastFadeInOut(
            visible = !settingsDelegate.value.statistics.enabled,
            enter = FastVerticalExpandTransition,
            exit = FastVerticalShrinkTransition
        ) {
            // The note fills the width without extra paddings, and HTML tags are allowed in its
            // text.
            SettingDescription(
                description = "Before each statistics aggregation, a log of events is saved.",
                fillWidth = true,
                allowHtmlTags = true,
                fillWidthWithPaddings = false
            )
        }
    }
}
