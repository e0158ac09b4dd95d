/*
 * Tests how the Linux notifier routes messages by window focus. When the window is focused, a
 * message goes out as an in-app event on the UI events flow. When it is not focused, the message
 * goes to the desktop, which must not throw even when no session bus exists.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class NotificationsTest {
    @Test
    fun `a focused window gets the message in the app, an unfocused one goes to the desktop without failing`() = runBlocking {
        val ui = UIGlobalState()
        val notifications = NotificationsLinux(ui)
        ui.isWindowFocused = true
        // Starting undispatched subscribes to the events flow before the message is sent, so the
        // emission cannot be missed. The 60 s timeout stops the test from hanging.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(60_000) { ui.events.first() } }
        notifications.showErrorMessage("Update failed")
        assertEquals("Update failed", (event.await() as UIEvent.InAppNotification).message)

        ui.isWindowFocused = false
        // No session bus here: the desktop notification is logged and skipped.
        notifications.showInfoMessage("Tool installed")
        notifications.setUpdatesCount(2)
    }
}
