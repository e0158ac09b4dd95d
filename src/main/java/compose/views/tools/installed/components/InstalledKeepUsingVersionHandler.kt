/*
 * Turns a Boolean toggle into a call to the view model's keep-using-version setting, passing each
 * value through unchanged.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel

internal class InstalledKeepUsingVersionHandler(
    private val model: InstalledToolMetaViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onKeepUsingVersionToggle(value)
    }
}
