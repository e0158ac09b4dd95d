/*
 * Handles edits to a tool's shell script name field. Each new text is written to the field state
 * and validated. When it is valid, it is saved into the tool's channel settings in a coroutine
 * launched on the application manager, so invoke returns before the save finishes.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

import kotlinx.coroutines.launch

class ShellScriptNameChangeHandler(
    private val osShellScriptsManager: OsShellScriptsManager,
    private val applicationManager: ApplicationManager,
    private val shellScriptNameState: MutableState<String>,
    private val shellScriptNameErrorState: MutableState<Boolean>,
    private val tool: ApplicationManagerModelLocalEntryModel,
) : (String) -> Unit {

    override fun invoke(name: String) {
        shellScriptNameState.value = name

        // The error flag is the negation of validation, and the check below reads it, so it must
        // be set before that check.
        shellScriptNameErrorState.value = !osShellScriptsManager.validateShellScriptName(name)

        // Only a valid name is persisted to the channel settings.
        if (!shellScriptNameErrorState.value) {
            applicationManager.launch {
                // Existing settings keep their other fields and change only shellScript. With no
                // settings, a new ChannelSettings holding just the name is saved.
                applicationManager.saveChannelSettings(
                    applicationType = tool.feedItem.applicationType,
                    channelId = tool.channelId,
                    channelSettings = tool
                        .settings?.copy(shellScript = name) ?: ChannelSettings(shellScript = name)
                )
            }
        }
    }
}
