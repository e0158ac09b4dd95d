/*
 * Checks the self-update choice made by UpdateManagerLocalApplicationsFilter. The fixed feed holds
 * three toolbox builds, one of EAP quality, plus one unrelated application. Settings live in a
 * MutableStateFlow that the tests edit between calls. Each decide call builds a new filter with
 * the given current build and computes once, so each assertion sees the settings as they stand at
 * that moment.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdateDecisionTest {
    /**
     * Feed entry with a Linux tar.gz package of size 1; only the type, build and quality vary.
     */
    private fun item(type: ApplicationType, build: String, quality: ApplicationQuality? = null) = RemoteFeedItem(
        applicationType = type, name = type.value, version = build, build = BuildNumber(build), quality = quality,
        `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.TarGz, "https://example.invalid/$build.tar.gz", 1),
    )

    /**
     * EAP quality, used on the 2.3.0 entry and, in the second test, as the settings quality
     * filter.
     */
    private val eap = ApplicationQuality("", "EAP", 20000)
    private val feed = listOf(
        item(WellKnownApplications.toolbox, "2.1.0"),
        item(WellKnownApplications.toolbox, "2.2.0"),
        item(WellKnownApplications.toolbox, "2.3.0", eap),
        item(ApplicationType("IDEA-U"), "9.9.9"),
    )
    private val settingsFlow = MutableStateFlow(SelfSettings())
    /**
     * Minimal SettingsManager whose settings are the flow above, on an Unconfined scope.
     */
    private val settings = object : SettingsManager, CoroutineScope by CoroutineScope(Dispatchers.Unconfined) {
        override var proxyPassword = ""
        override val settings = settingsFlow
    }
    private val remotes = object : RemoteApplicationsAccess {
        // Only the application list is filled; the other feed parts are empty.
        override val remoteFeed = MutableStateFlow(RemoteFeed(feed, emptyList(), emptyList(), emptyMap()))
        override suspend fun updateRemoteFeed() {}
    }

    private fun decide(current: String) =
        UpdateManagerLocalApplicationsFilter(remotes, settings, Capabilities(emptyMap()), BuildNumber(current)).compute()

    @Test
    fun `newest self build within the quality filter is offered`() {
        // From 2.0.0 under the default filter, 2.3.0 is EAP and filtered out, so 2.2.0 is the
        // newest build offered.
        val decision = decide("2.0.0")
        assertEquals(BuildNumber("2.2.0"), decision.nextUpdate?.build)
        assertTrue(decision.model.updateAvailable)
        assertEquals("2.2.0", decision.model.latestVersion)
    }

    @Test
    fun `no update when current is newest, eap only under eap filter, none when disabled`() {
        assertNull(decide("2.2.0").nextUpdate)
        assertFalse(decide("2.2.0").model.updateAvailable)

        // Switching the quality filter to EAP admits 2.3.0, which is newer than the current 2.2.0.
        settingsFlow.update { it.copy(update = UpdateSettings(filter = it.update.filter.copy(quality = eap))) }
        assertEquals(BuildNumber("2.3.0"), decide("2.2.0").nextUpdate?.build)

        // With updates disabled nothing is offered, even from 2.0.0, where both 2.2.0 and 2.3.0
        // are newer.
        settingsFlow.update { it.copy(update = it.update.copy(enabled = false)) }
        assertNull(decide("2.0.0").nextUpdate)
    }
}
