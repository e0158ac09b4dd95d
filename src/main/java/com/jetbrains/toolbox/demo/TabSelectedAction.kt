/*
 * In a coroutine, it stores the chosen tab in storage, logs it to statistics, and refreshes the
 * project model only for the Projects tab.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.fus.Fus
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TabSelectedAction(private val toolboxUi: ToolboxUi) : (Tab) -> Unit {
    override fun invoke(tab: Tab) {
        toolboxUi.launch {
            // The update call applies the copy to the latest stored value, keeping the other
            // stored fields intact.
            toolboxUi.storageManager.storage.update {
                it.copy(selectedMainPageTab = tab)
            }
            toolboxUi.statisticsManager.logger.log(Fus.States.UI.tabs, tab)
            if (tab == Tab.Projects) {
                toolboxUi.projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
            }
        }
    }
}
