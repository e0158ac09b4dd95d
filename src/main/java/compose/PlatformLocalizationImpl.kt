/*
 * Supplies Compose's clipboard menu labels by translating fixed English strings through the I18n
 * currently held in a StateFlow.
 */
package compose

import androidx.compose.ui.platform.PlatformLocalization
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

class PlatformLocalizationImpl(private val i18n: StateFlow<I18n>) : PlatformLocalization {
    /**
     * Reads i18n.value on every access, so a language change shows up on the next read.
     */
    override val copy: String
        get() = i18n.value.tr("Copy")

    override val cut: String
        get() = i18n.value.tr("Cut")

    override val paste: String
        get() = i18n.value.tr("Paste")

    override val selectAll: String
        get() = i18n.value.tr("Select All")
}
