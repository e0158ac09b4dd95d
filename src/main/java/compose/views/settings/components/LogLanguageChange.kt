/*
 * Fills a usage-statistics UI-settings record for a language change. It marks the action as a
 * language change made by mouse and records the language's toString form.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class LogLanguageChange(private val selectedLanguage: UILanguage) : (FusFieldDescriptions.UISettings) -> Unit {
    override fun invoke(settings: FusFieldDescriptions.UISettings) = settings.run {
        action = FusEnums.UIAction.CHANGE_LANGUAGE
        generator = FusEnums.UIGenerator.MOUSE
        language = selectedLanguage.toString()
    }
}
