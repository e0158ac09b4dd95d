/*
 * Builds the I18n for a locale from gettext .po resources found on the context class loader. The
 * main catalog po/<tag>.po is required; without it, Gettext.fallback is returned. A downloaded
 * feed source takes precedence over the bundled po/feed/<tag>.po, and when neither exists only the
 * main catalog is loaded.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.Gettext
import okio.Source
import okio.source
import java.util.Locale
import name.kropp.kotlinx.gettext.I18n

fun loadTranslations(locale: Locale, downloadedFeedPo: Source?): I18n {
    val classLoader = Thread.currentThread().getContextClassLoader()
    val po = classLoader.getResourceAsStream("po/${locale.toLanguageTag()}.po")
    return if (po != null) {
        // use closes the main stream when this block exits, so all reading from it happens inside
        // the load call.
        po.use { mainPo ->
            if (downloadedFeedPo == null) {
                when (val feedPo = classLoader.getResourceAsStream("po/feed/${locale.toLanguageTag()}.po")) {
                    null -> {
                        Gettext.load(locale, mainPo.source())
                    }

                    else -> {
                        feedPo.use { feedPo ->
                            Gettext.load(
                                locale, mainPo.source(), feedPo.source()
                            )
                        } ?: Gettext.load(locale, mainPo.source())
                    }
                }
            } else {
                Gettext.load(
                    locale,
                    mainPo.source(),
                    downloadedFeedPo
                )
            }
        } ?: Gettext.fallback
    } else {
        Gettext.fallback
    }
}
