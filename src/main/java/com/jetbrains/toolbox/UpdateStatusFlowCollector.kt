/*
 * Triggers an update status recheck for every emitted settings value; the value itself is not
 * read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateStatusFlowCollector(private val updateManager: UpdateManagerImpl) : FlowCollector<SelfSettings> {
  override suspend fun emit(value: SelfSettings) {
    updateManager.checkUpdateStatus()
  }
}
