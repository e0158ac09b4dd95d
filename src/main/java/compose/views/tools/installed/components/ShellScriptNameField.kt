/*
 * Renders the shell-script name input for an installed tool, but only when the tool has an
 * intellij settings model or is the Fleet application. Managers, settings and the navigator come
 * from composition locals; the scripts location is validated only while generation is enabled, and
 * the result drives an error slot, a help slot and whether the input is editable. Both slots are
 * combined into the Field description. Edits go to ShellScriptNameChangeHandler, which is given
 * the name and error states. navigateToShellScriptGenerationOptions logs a statistics event, then
 * opens Settings with the shell scripts field highlighted.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.WellKnownApplications
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsShellScriptsManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.LinkButton
import compose.components.TaggedText
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.FastVerticalExpandTransition
import compose.components.decorations.FastVerticalShrinkTransition
import compose.components.form.Field
import compose.components.form.FormFields
import compose.navigation.Navigator

import jewel.Input

import navigation.Screen
import navigation.LocalNavigator

import unnamed.SECONDARY_TEXT_COLOR

/**
 * Composable that draws nothing for tools outside the intellij/Fleet condition.
 */
@Composable
fun ShellScriptNameField(tool: ApplicationManagerModelLocalEntryModel) {
    val osShellScriptsManager = LocalOsShellScriptsManager.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val settings = settingManager.settings.collectAsState()
    // Remembered without keys, so it is computed once while this composable stays in the
    // composition. A later change to defaultName or the language does not refresh it. It doubles
    // as the input placeholder.
    val shellScriptDefaultUnpinned = remember {
        tool.settingsModel.shellScripts?.defaultName ?: i18n.tr(
            "<not specified>"
        )
    }
    val customShellScript = tool.settings?.shellScript
    val shellScriptEnabled = settings.value.shellScripts.enabled
    // Keyed on the stored script and the enabled flag, so local edits survive recomposition but
    // reset when either key changes. Examples: stored null and enabled gives the default name;
    // stored null and disabled gives an empty string; stored "idea1" gives "idea1" either way.
    val shellScriptNameState = remember(customShellScript, shellScriptEnabled) {
        mutableStateOf(
            (customShellScript
                ?: "").let {
                if (it.isEmpty()
                    && settings.value.shellScripts.enabled
                ) shellScriptDefaultUnpinned else it
            }
        )
    }
    val shellScriptName by shellScriptNameState
    // Starts false and has no keys, so it keeps its value across recompositions. The change
    // handler receives this state and the name state together.
    val shellScriptNameErrorState = remember { mutableStateOf(false) }
    val shellScriptNameError by shellScriptNameErrorState
    if (tool.settingsModel.intellij != null || tool.feedItem.applicationType == WellKnownApplications.fleet) {
        val scriptsLocation = osShellScriptsManager.shellScriptsLocation(settings.value)
        // With generation disabled the path is not checked and counts as Valid, so no location
        // error can appear.
        val validationResult =
            if (shellScriptEnabled) osShellScriptsManager.validateShellPath(scriptsLocation) else ShellScriptsPathValidationResults.Valid
        val isError = validationResult != ShellScriptsPathValidationResults.Valid
        val errorText = if (isError) {
            validationResult.verboseMessage.localize(i18n)
        } else {
            null
        }
        // A location that is merely missing from PATH is reported but doesn't block editing
        val isBlockingError = isError && validationResult != ShellScriptsPathValidationResults.NotInPath
        // Three cases. Enabled with a message shows the validation error in the onError color.
        // Disabled shows a notice with a Configure link. Enabled with a valid path has no error
        // slot.
        val error: (@Composable () -> Unit)? = if (shellScriptEnabled && isError && errorText != null) {
                {
                    CompositionLocalProvider(
                        LocalTextStyle provides LocalTextStyle.current.copy(color = MaterialTheme.colors.onError)
                    ) { ValidationErrorContent(i18n, errorText, statisticsManager, navigator) }
                }
            } else if (!shellScriptEnabled) {
                {
                    TaggedText(
                        text = i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
                        onLinkClick = NameEditedNavigator(statisticsManager, navigator),
                        modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
                    )
                }
            } else null
        // Help appears only while generation is enabled. It holds the animated name hint, the
        // location line and, when there is no error, the configure link.
        val help: (@Composable () -> Unit)? = if (shellScriptEnabled) {
                {
                    // The hint animates in while the entry is blank or not a valid shell script name.
                    FastFadeInOut(visible = shellScriptNameError,
                        enter = FastVerticalExpandTransition,
                        exit = FastVerticalShrinkTransition,
                        content = {
                            if (shellScriptName.isBlank()) Text(i18n.tr("Fill in the name of the shell script"))
                            else ShellScriptNameFieldErrorText(i18n)
                        })

                    // A blocking error draws the location in the disabled text-field color;
                    // otherwise it uses the secondary text color.
                    Text(
                        text = i18n.tr("Location {{path}}", "path" to scriptsLocation),
                        color = if (isBlockingError) TextFieldDefaults.textFieldColors()
                            .textColor(false).value else SECONDARY_TEXT_COLOR.current,
                        style = MaterialTheme.typography.body2
                    )

                    // Any error hides this link, including the non-blocking NotInPath case.
                    if (!isError) {
                        LinkButton(
                            i18n.tr("Configure shell scripts generation…"),
                            onClick = {
                                navigateToShellScriptGenerationOptions(
                                    statisticsManager,
                                    navigator
                                )
                            },
                            modifier = Modifier.testTag("configureShellScriptsGenerationButton")
                        )
                    }
                }
            } else null
        // The description is null only when both slots are null. Otherwise the error is drawn
        // first and the help second.
        Field(
            description = if (error == null && help == null) null else {
                { error?.invoke(); help?.invoke() }
            },
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {

                // Editable only while generation is enabled and no blocking location error exists.
                Input(
                    value = shellScriptName,
                    placeholder = shellScriptDefaultUnpinned,
                    error = shellScriptNameError,
                    enabled = shellScriptEnabled && !isBlockingError,
                    onValueChange = ShellScriptNameChangeHandler(
                        osShellScriptsManager,
                        applicationManager,
                        shellScriptNameState,
                        shellScriptNameErrorState,
                        tool,
                    ),
                    modifier = Modifier.testTag("shellScriptNameInput"),
                    fieldLabel = i18n.tr("Shell script name")
                )
            }
        }
    }
}

/**
 * Shared by the configure link in the help slot.
 */
internal fun navigateToShellScriptGenerationOptions(
    statisticsManager: StatisticsManager,
    navigator: Navigator
) {
    // The event is logged before navigation, so it is recorded even if navigation replaces this
    // screen.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, GenerationOptionsSettings)
    navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.ShellScripts))
}
