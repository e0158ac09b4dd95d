/*
 * Callable that removes the ide.no.platform.update system property through a VM options editor.
 */
package com.jetbrains.toolbox

private object IntelliJSettingsRestoreUserVmOptions1 : (VmOptionsEditor) -> Unit {
  override fun invoke(editor: VmOptionsEditor) {
    editor.removeSystemProperty("ide.no.platform.update")
  }
}
