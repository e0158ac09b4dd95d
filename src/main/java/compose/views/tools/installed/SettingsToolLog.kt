/*
 * Supplies the field filler that the statistics logger applies to a UISettings event when a
 * settings-screen tab is opened.
 */
package compose.views.tools.installed

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

// Fills the statistics event for a tab opened in the tool settings.
internal class SettingsToolLog(
    private val tabIndex: Int,
    private val tool: ApplicationManagerModelLocalEntryModel
) : (FusFieldDescriptions.UISettings) -> Unit {
    /**
     * Mutates the given event in place and returns nothing.
     */
    override fun invoke(settings: FusFieldDescriptions.UISettings) {
        settings.apply {
            action = FusEnums.UIAction.OPEN
            // The generator is always reported as MOUSE.
            generator = FusEnums.UIGenerator.MOUSE
            // Index 0 maps to SETTINGS and every other index maps to ABOUT, so 1 gives ABOUT and
            // so does an unexpected index such as 5.
            tab = if (tabIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
            // Inside apply, a bare tool refers to the event's own field, so the qualified this is
            // needed to read the entry.
            tool = this@SettingsToolLog.tool.feedItem.applicationType
            build = this@SettingsToolLog.tool.feedItem.build
        }
    }
}
