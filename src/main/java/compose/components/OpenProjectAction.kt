/*
 * Click handler that opens a local project: it first raises the shared opening flag, then passes
 * the project, the scope and the launch callback to openProject with a mouse UI generator.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope

internal class OpenProjectAction(
    private val project: LocalProject,
    private val openingStateDelegate: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val scope: CoroutineScope,
    private val onProjectLaunched: () -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        // Set before the open call, so observers of this state see the opening flag as soon as the
        // click is handled.
        openingStateDelegate.value = true
        openProject(
            statisticsManager,
            applicationManager,
            scope,
            onProjectLaunched,
            project,
            FusEnums.UIGenerator.MOUSE
        )
    }
}
