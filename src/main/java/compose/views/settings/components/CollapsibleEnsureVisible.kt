/*
 * Forwards a visibility flag to the section's ensureVisible, so it can be passed wherever a
 * (Boolean) -> Unit callback is expected.
 */
package compose.views.settings.components

import compose.components.layout.CollapsibleColumnScope

internal class CollapsibleEnsureVisible(
    private val collapsibleSection: CollapsibleColumnScope,
) : (Boolean) -> Unit {
    override operator fun invoke(visible: Boolean) {
        collapsibleSection.ensureVisible(visible = visible)
    }
}
