/*
 * Holds a parsed machine config together with its raw bytes; toString prints only the config and
 * leaves the byte array out.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

public class ToolboxEnterpriseMachineConfigSuggestion(
   public final val config: TbeMachineConfig,
   public final val rawBytes: ByteArray,
) {
   public override fun toString(): String {
      return "ToolboxEnterpriseMachineConfigSuggestion(config=${this.config})";
   }
}
