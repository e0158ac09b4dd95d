/*
 * Places the download-cache box in a form Field. Its horizontal padding follows the default field
 * padding for the given layout direction, with half a unit above and below. The disk-usage value
 * and size text pass straight through to DownloadCacheBox, which the input slot invokes with its
 * own scope.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.ApplicationDiskUsage

import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings

import jewel.unit

import name.kropp.kotlinx.gettext.I18n

class DownloadCacheField (
    private val layoutDirection: LayoutDirection,
    private val i18n: I18n,
    private val diskSize: ApplicationDiskUsage,
    private val humanizedDownloadCache: State<String>,
): @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * Start and end are resolved from DefaultFieldPaddings using layoutDirection, so a
     * right-to-left layout swaps which side each value lands on; the scope argument is unused.
     */
    @Composable
    override fun invoke(
        self: AnimatedVisibilityScope
    ) = Field(
        paddings = PaddingValues(
            DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            0.5.unit,
            DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            0.5.unit,
        ),
        input = { DownloadCacheBox(i18n, diskSize, humanizedDownloadCache)(this) }
    )
}
