/*
 * Passes on only the settings whose language locale differs from the manager's locale at the
 * moment each one is emitted.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageChangeFlow(
    private val source: Flow<SelfSettings>,
    private val manager: I18nManager
) : Flow<SelfSettings> {

    override suspend fun collect(collector: FlowCollector<SelfSettings>) {
        // Each call collects the source again through a new filtering wrapper.
        source.collect(LanguageChangeCollector(collector, manager))
    }
}
