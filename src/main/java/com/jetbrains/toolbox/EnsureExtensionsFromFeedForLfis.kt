/*
 * Suspending callback that passes each remote feed event unchanged to a single updater method and
 * adds no logic of its own.
 */
package com.jetbrains.toolbox

internal class EnsureExtensionsFromFeedForLfis(
  private val updater: WindowsFileAssociationsUpdater,
) : suspend (RemoteFeed) -> Unit {
  override suspend fun invoke(event: RemoteFeed) {
    updater.ensureExtensionsFromFeedForLfisWithoutKnownExtensions(event)
  }
}
