/*
 * Passes each machine config the flow emits, null included, together with the captured download
 * manager to the provider's detectAndApplyOverriddenToken.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.flow.FlowCollector

internal class OverriddenTokenCollector<T>(
   private val provider: ToolboxEnterpriseAccountProviderImpl,
   private val downloadManager: DownloadManager,
) : FlowCollector<TbeMachineConfig?> {
   override suspend fun emit(value: TbeMachineConfig?) {
      this.provider.detectAndApplyOverriddenToken(this.downloadManager, value);
   }
}
