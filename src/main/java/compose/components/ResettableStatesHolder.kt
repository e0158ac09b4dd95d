/*
 * Tracks one boolean MutableState per project, keyed by project.key(), so that composables can
 * share a project's state. Each state comes from rememberResettableState with openingKey(project),
 * an initial value of false and openingStateDuration as its timeout. rememberResettableListState
 * creates states for all projects in the model and copies them into the shared map. getOrPut
 * returns the stored state or creates one with the caller's scope.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import compose.components.decorations.rememberResettableState
import kotlinx.coroutines.CoroutineScope

/**
 * Manages resettable states for a list of projects.
 *
 * @property openingStateDuration Duration for opening state.
 * @property resettableStates Map of project keys to their resettable states.
 *
 * @constructor Initializes ResettableStatesHolder with a coroutine scope and openingStateDuration duration.
 */
class ResettableStatesHolder(
    private val coroutineScope: CoroutineScope, private val openingStateDuration: Long,
) {
    /**
     * Shared by both methods; an entry is written only by putAll or getOrPut, and putAll
     * overwrites an entry with the same key.
     */
    private val resettableStates: MutableMap<String, MutableState<Boolean>> = mutableMapOf()


    @Composable
    fun rememberResettableListState(
        projectsModel: ProjectsModel
    ) {
        // associate keeps the last state when two projects return the same key().
        val resettableProjectStates = projectsModel.all().associate {
            resettableProjectState ->
            resettableProjectState.key() to rememberResettableState(
                key = openingKey(resettableProjectState),
                initialState = false,
                timeoutMs = openingStateDuration,
                coroutineScope = coroutineScope
            )
        }
        // Without keys, remember runs the putAll only on this call site's first composition, so
        // projects added to the model later get entries through getOrPut instead.
        remember {
            resettableStates.putAll(resettableProjectStates)
        }
    }

    @Composable
    fun getOrPut(project: Project, scope: CoroutineScope): MutableState<Boolean> {
        val key = project.key()
        // The creating lambda runs only when the key is absent, so an existing state keeps the
        // scope it was created with.
        return resettableStates.getOrPut(key){
            rememberResettableState(
                key = openingKey(project),
                initialState = false,
                timeoutMs = openingStateDuration,
                coroutineScope = scope
            )
        }
    }
}
