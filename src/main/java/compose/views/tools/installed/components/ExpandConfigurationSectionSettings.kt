/*
 * Used as a callback that fills a UISettings record passed to it, setting the action to
 * EXPAND_SECTION, the section to CONFIGURATION and the generator to the one given at construction.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class ExpandConfigurationSectionSettings(private val generator: FusEnums.UIGenerator) : (FusFieldDescriptions.UISettings) -> Unit {
    override fun invoke(settings: FusFieldDescriptions.UISettings) {
        settings.action = FusEnums.UIAction.EXPAND_SECTION
        settings.generator = generator
        settings.section = FusEnums.SelfSettingsSection.CONFIGURATION
    }
}
