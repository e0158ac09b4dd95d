/*
 * Has the same shape as the tool-version install event but takes its data from a RemoteFeedItem:
 * it records an install from the versions source with the feed item's application type and build,
 * and LogVersionInstall builds one per call.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class InstallVersionAction(
    private val generator: FusEnums.UIGenerator,
    private val availableVersion: RemoteFeedItem
) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(logVararg: FusFieldDescriptions.UIToolAction) {
        logVararg.action = FusEnums.UIAction.INSTALL
        logVararg.generator = generator
        logVararg.tool = availableVersion.applicationType
        logVararg.source = FusEnums.UISource.TOOL_VERSIONS
        logVararg.build = availableVersion.build
    }
}
