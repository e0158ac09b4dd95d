/*
 * Turns a Boolean toggle into a call to the view model's automatic-install setting, passing each
 * value straight through.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel

internal class InstalledAutoUpdateHandler(
    private val model: InstalledToolMetaViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onInstallUpdatesAutomatically(value)
    }
}
