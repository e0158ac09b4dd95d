/*
 * When invoked, hands toolOpenWebsite and a ToolLinkOpenLogger built from the link view state to
 * the statistics logger; it opens nothing itself.
 */
package compose.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState

class ToolLinkOpenAction(
	private val statisticsManager: StatisticsManager,
	private val link: ToolLinkViewState
) : () -> Unit {
	override fun invoke() {
		statisticsManager.logger.logVararg(
			Fus.Counters.UI.toolOpenWebsite,
			ToolLinkOpenLogger(link)
		)
	}
}
