/*
 * Supplies the application's translations through an I18n implementation that hands every lookup
 * to the translation set currently held in a state flow. The companion builds a set for a UI
 * language, pushes hotkey names into AWT on non-Mac systems, and falls back to Gettext.fallback if
 * loading throws. Construction loads the configured language at once, then watches settings and
 * rebuilds the set whenever the configured locale differs from the active one.
 * downloadFeedLocalization fetches a per-locale translation source named by the remote feed,
 * retrying with backoff, and replaces the state with translations built from it.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.manager.DownloadManager
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.Gettext
import name.kropp.kotlinx.gettext.I18n
import okhttp3.Request
import okio.Source
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor

class I18nManager(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : I18n {

    companion object {
        /**
         * Applies the language's AWT resource bundle to the toolkit so hotkey names follow the UI
         * language; a failure here is only logged, so language setup still goes ahead.
         */
        private fun trySettingHotkeysNames(language: UILanguage) {
            if (OS.isMac) return

            try {
                AWTAccessor.getToolkitAccessor().setPlatformResources(language.lazyAwtResourceBundle.invoke())
            } catch (t: Throwable) {
                Logger.error(t, "Hotkeys names aren't set to $language: ${t.message}")
            }
        }

        /**
         * The ABRACADABRA language ignores feedLocalization. Any throwable from loading yields
         * Gettext.fallback, so callers always get a usable I18n.
         */
        internal fun setupLanguage(language: UILanguage, feedLocalization: Source? = null): I18n {
            trySettingHotkeysNames(language)
            return try {
                when (language) {
                    UILanguage.ABRACADABRA -> Abracadabra()
                    else -> loadTranslations(language.locale, feedLocalization)
                }
            } catch (t: Throwable) {
                Logger.error(t, "Locale $language not set: ${t.message}")
                Gettext.fallback
            }
        }
    }

    /**
     * Computed synchronously during construction, so translations are available before the
     * settings collector below first runs.
     */
    internal val _state = MutableStateFlow(setupLanguage(settingsManager.settings.value.ui.language))
    val state = _state.asStateFlow()

    init {
        // Reload translations whenever the configured UI language changes
        coroutineScope.launch {
            // Locales are compared, not languages, and against the live state, so a settings
            // emission with an unchanged locale does not overwrite a set loaded from a downloaded
            // feed localization.
            settingsManager.settings.filter { it.ui.language.locale != state.value.locale }.collectLatest {
                _state.value = setupLanguage(it.ui.language)
            }
        }
    }

    override val locale: Locale
        get() = state.value.locale

    /**
     * Returns the text unchanged; it only marks a string as translatable.
     */
    override fun marktr(text: String) = text

    /**
     * Each lookup reads state.value at call time, so a replaced translation set takes effect on
     * the very next call without re-creating this manager.
     */
    override fun tr(text: String) = state.value.tr(text)

    override fun tr(text: String, vararg args: Pair<String, String>) = state.value.tr(text, *args)

    override fun trc(context: String, text: String) = state.value.trc(context, text)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>) =
        state.value.trc(context, text, *args)

    override fun trn(text: String, plural: String, n: Int) = state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>) =
        state.value.trn(text, plural, n, *args)

    override fun trn(text: String, plural: String, n: Long) = state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>) =
        state.value.trn(text, plural, n, *args)

    override fun trnc(context: String, text: String, plural: String, n: Int) =
        state.value.trnc(context, text, plural, n)

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>) =
        state.value.trnc(context, text, plural, n, *args)

    override fun trnc(context: String, text: String, plural: String, n: Long) =
        state.value.trnc(context, text, plural, n)

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>) =
        state.value.trnc(context, text, plural, n, *args)

    suspend fun downloadFeedLocalization(
        remoteFeed: RemoteFeed,
        downloadManager: DownloadManager,
        accountManager: AccountManager,
    ) {
        // The language is read once here; a later settings change with a different locale lets the
        // collector replace what this call installs.
        val language = settingsManager.settings.value.ui.language
        downloadFeedLocalization(language, remoteFeed, downloadManager, accountManager)?.let {
            // use closes the downloaded source once setupLanguage has returned.
            it.use {
                _state.value = setupLanguage(language, it)
            }
        }
    }

    private suspend fun downloadFeedLocalization(
        language: UILanguage,
        remoteFeed: RemoteFeed,
        downloadManager: DownloadManager,
        accountManager: AccountManager,
    ): Source? {
        val locale = language.locale

        // Feed entries are keyed by BCP 47 tags, e.g. Locale.GERMANY gives "de-DE"; a locale with
        // no entry skips the download entirely.
        val url = remoteFeed.poUrls[locale.toLanguageTag()] ?: return null

        val session = downloadManager.createSession()

        // Up to three attempts with exponential backoff starting at 10 seconds
        var backoff = 10.seconds
        // With failures every time the waits are 10s, 20s and 40s, so about 70 seconds pass before
        // null is returned; the wait also follows the last attempt.
        repeat(3) {
            try {
                val request = Request.Builder().get().url(url).header("User-Agent", Build.userAgent).apply {
                    // The Authorization header is added only for snapshot builds requesting the
                    // staging host, and is obtained inside the session's context.
                    if (Build.isSNAPSHOT && url.startsWith("https://secure.staging.toolbox.app/")) header(
                        "Authorization",
                        withContext(session) {
                            AuthorizationProvider(accountManager).authorization()
                        }
                    )
                }

                val response = session.httpClient.newCall(request.build()).await()

                Logger.info("Feed localization for ${language} downloaded: ${response.code} (cached=${response.cacheResponse != null})")

                // The return is non-local, leaving the function from inside repeat; an
                // unsuccessful status or missing body falls through to the backoff just like an
                // exception.
                if (response.isSuccessful) response.body?.source()?.let { return it }
            } catch (t: Throwable) {
                Logger.warn(t, "Cannot download feed localization")
            }

            delay(backoff)
            backoff *= 2.0
        }

        return null
    }
}
