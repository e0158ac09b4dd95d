/*
 * Tests NavigatorImpl's back stack, its blocking screens and its tab changes. The navigator gets
 * an in-memory StorageManager and three callbacks: the last two record tab changes into tabs and
 * screen moves into moves, and the tests read those lists. Screen changes are checked through the
 * current flow. awaitCurrent waits up to 60 seconds for a screen with the given id instead of
 * reading the flow right after a call.
 */
package navigation

import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NavigatorImplTest {
    private val moves = mutableListOf<NavigationContext>()
    private val tabs = mutableListOf<Tab>()

    private fun navigator(start: Screen) = NavigatorImpl(
        start,
        object : StorageManager {
            override val storage = MutableStateFlow(Storage())
        },
        {},
        { tabs += it },
        { moves += it },
    )

    private fun NavigatorImpl.awaitCurrent(screen: Screen) = runBlocking {
        withTimeout(60_000) { current.first { it.id == screen.id } }
    }

    @Test
    fun `navigating stacks screens and back returns through them to Main`() {
        val navigator = navigator(Screen.Main)
        val settings = Screen.Settings()
        navigator.navigate(settings)
        // Navigating to KitchenSink a second time records no extra move, as the expected list of
        // moves shows.
        navigator.navigate(Screen.KitchenSink, generator = FusEnums.UIGenerator.HOTKEY)
        navigator.navigate(Screen.KitchenSink)
        navigator.awaitCurrent(Screen.KitchenSink)
        // previousScreen is the screen below the top of the stack, here the settings screen.
        assertEquals(settings, runBlocking { withTimeout(60_000) { navigator.previousScreen.first { it != null } } })

        assertTrue(navigator.back())
        navigator.awaitCurrent(settings)
        assertTrue(navigator.back(generator = FusEnums.UIGenerator.HOTKEY))
        navigator.awaitCurrent(Screen.Main)
        // Main is the bottom of the stack, so back returns false there and records no move.
        assertFalse(navigator.back())
        assertEquals(
            listOf(Screen.Main to settings, settings to Screen.KitchenSink, Screen.KitchenSink to settings, settings to Screen.Main),
            moves.map { it.from to it.to },
        )
        // The generator passed to navigate is kept on the move it records.
        assertEquals(FusEnums.UIGenerator.HOTKEY, moves[1].generator)
    }

    @Test
    fun `a blocking screen is left only by force, and tabs change only on Main`() {
        // Onboarding blocks a plain navigate, back and tab changes: all three are ignored, and
        // nothing is recorded.
        val navigator = navigator(Screen.Onboarding)
        navigator.navigate(Screen.Main)
        assertFalse(navigator.back())
        navigator.changeTab(Tab.Services)
        assertEquals(emptyList(), moves)
        assertEquals(emptyList(), tabs)

        // The true argument forces the move off the blocking screen.
        navigator.navigate(Screen.Main, true)
        navigator.awaitCurrent(Screen.Main)
        // Only now, on Main, does the tab change take effect and reach the tab callback.
        navigator.changeTab(Tab.Services)
        assertEquals(Tab.Services, navigator.mainPageTab)
        assertEquals(listOf(Tab.Services), tabs)
    }
}
