/*
 * Drives the snackbar manager through a real SnackbarHostState, checking what each button reports
 * and when repeats are refused. The shown helper polls the host until a snackbar appears. Each
 * case therefore starts the showing call in async and then acts on the data read from the host.
 * Acting on the host's snackbar counts as the primary button and dismissing it as the secondary
 * one, because the host has a single action.
 */
package compose

import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHostState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import name.kropp.kotlinx.gettext.I18n
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals

class SnackbarManagerImplTest {
    /** A dependency these snackbars (no statistics type, no texts to translate) never touch. */
    private inline fun <reified T> untouched(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> error("unexpected ${method.name}") } as T

    private val host = SnackbarHostState()
    /**
     * connect attaches the host before any snackbar is shown.
     */
    private val manager = SnackbarManagerImpl(untouched<StatisticsManager>(), untouched<I18n>()).apply { connect(host) }

    /**
     * Polls every 10 ms and gives up with a timeout exception after one minute.
     */
    private suspend fun shown(): SnackbarData = withTimeout(60_000) {
        while (host.currentSnackbarData == null) delay(10)
        host.currentSnackbarData!!
    }

    @Test
    fun `each button reports its action and a queued duplicate is dropped`() = runBlocking {
        val info = SnackbarInfo("Update Error", "Failed", "Try again", "Cancel", usedLocationId = "error")
        val first = async { manager.showSnackbar(info) }
        val data = shown()
        // Title and text are joined by a bar in the message, and both button labels are joined the
        // same way in the action label.
        assertEquals("Update Error|Failed", data.message)
        assertEquals("Try again|Cancel", data.actionLabel)
        // An identical snackbar asked for while the first is on screen returns NoAction at once
        // instead of waiting.
        assertEquals(SnackbarResult.NoAction, manager.showSnackbar(info))
        data.performAction()
        assertEquals(SnackbarResult.PrimaryAction, first.await())

        val second = async { manager.showSnackbar(info) }
        shown().dismiss()
        assertEquals(SnackbarResult.SecondaryAction, second.await())
    }

    @Test
    fun `a competing snackbar is not shown again right after it closed`() = runBlocking {
        val info = SnackbarInfo("Edit Proxy Settings", "Sign in", "Disable", "Change", closeOnActionInvoked = true, usedLocationId = "proxy")
        val first = async { manager.showSnackbar(info) }
        shown().performAction()
        assertEquals(SnackbarResult.PrimaryAction, first.await())
        // With closeOnActionInvoked set, the same info asked for right after closing is refused.
        assertEquals(SnackbarResult.NoAction, manager.showSnackbar(info))
    }
}
