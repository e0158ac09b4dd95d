/*
 * Fills a UI tool-action statistics event describing a mouse-triggered install started from the
 * tool overview, taking tool and build from the given remote feed item; LogAvailableToolInstall
 * passes it to the logger's logVararg.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class InstallFeedItemAction(private val feedItem: ApplicationManagerModelRemoteFeedItem) :
    (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(logVararg: FusFieldDescriptions.UIToolAction) {
        logVararg.action = FusEnums.UIAction.INSTALL
        logVararg.generator = FusEnums.UIGenerator.MOUSE
        logVararg.source = FusEnums.UISource.TOOL_OVERVIEW
        logVararg.tool = feedItem.applicationType
        logVararg.build = feedItem.build
    }
}
