/*
 * Implements the composable function type, so an instance fits any `@Composable () -> Unit` slot;
 * each composition emits one Text translated through the held I18n.
 */
package compose.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import name.kropp.kotlinx.gettext.I18n

/**
 * Help text of the download cache row.
 */
class MoreOnDownloadCache(private val i18n: I18n) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(i18n.tr("Downloaded packages and patches are kept for a while, so that reinstalling or rolling back a tool needs no new download. Clearing the cache only frees disk space; installed tools are not affected."))
    }
}
