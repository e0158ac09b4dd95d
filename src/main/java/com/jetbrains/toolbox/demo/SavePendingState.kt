/*
 * Collects the current values from the saveable state registry and adds them all to the UI's saved
 * state.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.saveable.SaveableStateRegistry

class SavePendingState(
    private val toolboxUi: ToolboxUi,
    private val saveableStateRegistry: SaveableStateRegistry
) : () -> Unit {

    override fun invoke() {
        toolboxUi.savedState.putAll(saveableStateRegistry.performSave())
    }
}
