/*
 * Fills a UI statistics record for a language change made with the mouse, with the chosen language
 * as the recorded value.
 */
package compose.views

import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class OnboardingConfigureLanguageLambda(private val selectedLanguage: UILanguage) :
    Function1<FusFieldDescriptions.UISettings, Unit> {
    /**
     * Changes the passed settings object in place and returns nothing.
     */
    override fun invoke(settings: FusFieldDescriptions.UISettings) {
        settings.action = FusEnums.UIAction.CHANGE_LANGUAGE
        settings.generator = FusEnums.UIGenerator.MOUSE
        // The recorded value is whatever the language type's toString returns.
        settings.language = selectedLanguage.toString()
    }
}
