/*
 * Delivers an application change to a handler, passing the referenced feed item's current value,
 * the local entry's item and the stored progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlin.jvm.internal.Ref

internal class UpdateApplicationLambda(
    private val item: Ref.ObjectRef<LocalFeedItem>,
    private val local: ApplicationManagerModelLocalEntry,
    private val lifetime: ActionProgress
) {
    suspend operator fun invoke(handler: ApplicationHandler) {
        handler.onApplicationChanged(item.element, local.localItem, lifetime)
    }
}
