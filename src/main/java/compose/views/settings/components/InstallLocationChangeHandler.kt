/*
 * Saves an edited install location by starting an asynchronous update in the application manager's
 * coroutine scope, then returns the same string to the caller.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.ApplicationManager
import kotlinx.coroutines.launch

class InstallLocationChangeHandler(private val applicationManager: ApplicationManager) : (String) -> String {
    override operator fun invoke(value: String): String {
        applicationManager.launch {
            applicationManager.updateToolsInstallLocation(value)
        }
        // Returned at once, so the launched update may not have run or finished yet.
        return value
    }
}
