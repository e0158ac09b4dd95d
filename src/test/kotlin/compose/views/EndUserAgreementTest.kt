/*
 * Runs the agreement screen's handlers against stubs: an agreement manager whose accepted flag
 * starts false, test settings, and a navigator that starts on the agreement screen. The statistics
 * choice is set first through its own handler. The accept handler then records the agreement and
 * that choice, and the case waits for the navigator's current-screen flow to reach Main.
 */
package compose.views

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.accounts.TestSettingsManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import navigation.NavigatorImpl
import navigation.Screen

class EndUserAgreementTest {
    @Test
    fun `accepting records the agreement and the statistics choice, then leaves the blocking screen for Main`() = runBlocking<Unit> {
        val agreement = object : EndUserAgreementManager {
            override val euaText = ""
            override var accepted = false
        }
        val settings = TestSettingsManager()
        val navigator = NavigatorImpl(Screen.EndUserAgreement, object : StorageManager {
            override val storage = MutableStateFlow(Storage())
        }, {}, {}, {})
        val statsAllowed = mutableStateOf(false)

        // Sets statsAllowed to true before accepting; the statistics check below depends on that.
        StatsAllowedChanged(statsAllowed)(true)
        AcceptAndNavigate(agreement, settings, navigator, statsAllowed)()

        assertTrue(agreement.accepted)
        assertTrue(settings.settings.value.statistics.enabled)
        // Waits up to one minute for the navigator to reach Main, because the switch may happen
        // after the handler returns.
        assertEquals(Screen.Main, withTimeout(60_000) { navigator.current.first { it == Screen.Main } })
    }
}
