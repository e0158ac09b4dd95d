/*
 * Covers per-channel settings stored as .channel.settings.json in the channel directory, and the
 * one-action-per-channel rule of ApplicationPendingActions, including the global lock that refuses
 * new actions.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.i18n.trl
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChannelSettingsAndPendingTest {
    private val tmp = Files.createTempDirectory("core-a").toFile().apply { deleteOnExit() }

    @Test
    fun channelSettingsAreSavedLoadedUpdatedAndRemoved() = runBlocking {
        val channel = CoreTestData.channel(File(tmp, "ch-0").apply { mkdirs() })
        val file = File(channel.channelDirectory, ".channel.settings.json")
        val manager = ChannelSettingsManager()
        // a channel without a settings file gets defaults that name its tool
        assertEquals(channel.applicationType, manager.loadChannelSettings(channel)?.filter?.applicationId)

        manager.updateSettings(channel) { it.installAutomatically = true }
        assertTrue(file.readText().contains("install_automatically"))
        // A new manager shows the value came from the file, not from a cache.
        assertTrue(ChannelSettingsManager().loadChannelSettings(channel)!!.installAutomatically, "read back from the file")

        // Saving through a copy with isDetected = true leaves runAsAdmin unset, so it loads back
        // false.
        manager.saveChannelSettings(CoreTestData.channel(channel.channelDirectory).copy(isDetected = true), ChannelSettings(runAsAdmin = true))
        assertFalse(manager.loadChannelSettings(channel)!!.runAsAdmin, "detected tools keep no settings")

        // After removal the file is gone and loading falls back to defaults, so
        // installAutomatically reads false again.
        manager.removeSettings(channel)
        assertFalse(file.exists())
        assertFalse(manager.loadChannelSettings(channel)!!.installAutomatically)
    }

    @Test
    fun oneActionPerChannelAndNoneWhileAllAreLocked() = runBlocking {
        val pending = ApplicationPendingActions(ProgressManager())
        val item = CoreTestData.localItem(File(tmp, "ch-0"), "1.0")
        val other = CoreTestData.localItem(File(tmp, "ch-1"), "1.0", channelId = "ch-1")
        val first = CoreTestData.progress()
        // subscribe returns non-null when the action is taken and null when the channel already
        // has one.
        assertNotNull(pending.subscribe(item, first))
        assertNull(pending.subscribe(item, CoreTestData.progress()), "a second action on the same channel is refused")
        assertNotNull(pending.subscribe(other, CoreTestData.progress()), "another channel is free")
        // isUnderProgress returns the progress currently holding the channel.
        assertEquals(first, pending.isUnderProgress(item))
        first.close()
        // The release is awaited by polling every 10 ms, up to 60 s, rather than assumed right
        // after close.
        withTimeout(60_000) { while (pending.isUnderProgress(item) != null) delay(10) }

        val locked = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // The ch-1 action is never closed; clearing myPending lets the wait for no pending actions
        // finish.
        pending.myPending.clear()
        // The lock body signals locked and then holds the lock until release completes.
        launch { pending.waitNoPendingActionsAndLockAll { locked.complete(Unit); release.await() } }
        locked.await()
        assertNull(pending.subscribe(item, trl("x"), ActionProgress.ProgressType.NORMAL), "nothing starts while all is locked")
        release.complete(Unit)
        // Makes the runBlocking body, and so the test, return Unit instead of the Boolean from
        // complete.
        Unit
    }
}
