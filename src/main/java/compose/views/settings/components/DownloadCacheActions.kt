/*
 * Renders the idle download-cache row: a link button that clears the cache, the current size as
 * secondary text, and a context-help popup. The clear action receives the same removing flag the
 * caller holds. The size label reads a State, so the row recomposes whenever that text changes.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationDiskUsage

import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import compose.components.form.ContextHelp

import jewel.unit

import name.kropp.kotlinx.gettext.I18n

/**
 * Implemented as a composable function value, so a caller can construct it and invoke it inside an
 * animated-visibility content block.
 */
class DownloadCacheActions(
    private val i18n: I18n,
    private val usage: ApplicationDiskUsage,
    private val removingState: MutableState<Boolean>,
    private val humanizedDownloadCache: State<String>
): @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * The scope argument is not used; it only matches the function type.
     */
    @Composable
    override fun invoke(
        self: AnimatedVisibilityScope
    ) = Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A new ClearDownloadCacheAction is built on each recomposition from the disk-usage object
        // and the shared removing flag.
        LinkButton(
            text = i18n.tr("Clear download cache"),
            onClick = ClearDownloadCacheAction(
                usage,
                removingState
            )
        )
        Spacer(Modifier.width(0.75.unit))
        SecondaryText(humanizedDownloadCache.value, style = MaterialTheme.typography.body1)
        Spacer(Modifier.width(1.unit))

        // The help content builds MoreOnDownloadCache with the same translator and invokes it
        // right away.
        ContextHelp("More on download cache", helpContent = { MoreOnDownloadCache(i18n)() })
    }
}
