package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount

internal class ActiveAccountFinder {
   // Picks the first account whose server URL matches the machine config's one.
   suspend operator fun invoke(
      config: TbeMachineConfig?,
      accounts: List<ToolboxEnterpriseAccount>,
   ): ToolboxEnterpriseAccount? {
      // With a null config, serverUrl is null, so only an account with a null tbeServerUrl
      // matches; an empty list gives null.
      val serverUrl = config?.tbeServerUrl
      return accounts.firstOrNull { it.tbeServerUrl == serverUrl }
   }
}
