package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

// Forwards only settings whose language differs from the currently active locale.
class LanguageChangeCollector(
    private val downstream: FlowCollector<SelfSettings>,
    private val manager: I18nManager
) : FlowCollector<SelfSettings> {

    override suspend fun emit(value: SelfSettings) {
        // The comparison runs against the live state at emit time, so repeated settings with an
        // unchanged locale are dropped.
        if (manager._state.value.locale != value.ui.language.locale) {
            downstream.emit(value)
        }
    }
}
