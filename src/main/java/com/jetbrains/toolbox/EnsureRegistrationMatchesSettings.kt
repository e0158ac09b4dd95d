/*
 * Suspending callback that forwards the file-association enabled flag unchanged to the updater's
 * registration method and keeps no state between calls.
 */
package com.jetbrains.toolbox

internal class EnsureRegistrationMatchesSettings(
  private val updater: WindowsFileAssociationsUpdater,
) : suspend (Boolean) -> Unit {
  override suspend fun invoke(isWindowsFileAssociationEnabled: Boolean) {
    updater.ensureExtensionRegistrationMatchesSettings(isWindowsFileAssociationEnabled)
  }
}
