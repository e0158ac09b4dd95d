/*
 * Declares loading enterprise certificates from machine config, the current TLS context if any,
 * and a change-notification flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.flow.SharedFlow

interface CertificateManager {
  suspend fun addEnterpriseCertificates(config: TbeMachineConfig?)

  fun currentContext(): CertificateManagerContext?

  val certificatesChanged: SharedFlow<Unit>
}
