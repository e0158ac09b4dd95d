/*
 * Passes the visibility flag on to the collapsible section's ensureVisible, for the configuration
 * URL part of the section.
 */
package compose.views.settings.components

import compose.components.layout.CollapsibleColumnScope

internal class ProxyUrlEnsureVisible(
    private val collapsibleSection: CollapsibleColumnScope,
) : (Boolean) -> Unit {
    override operator fun invoke(visible: Boolean) {
        collapsibleSection.ensureVisible(
            visible = visible,
        )
    }
}
