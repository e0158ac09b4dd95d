/*
 * Builds a real settings manager, local feed and LocalApplications over a temporary folder.
 * Collaborators that a move should never touch are Proxy doubles that fail on any call. The init
 * block plants one installed tool, described by a .feed file, under the old location. Each test
 * points the install folder in settings somewhere new and calls onSettingsChange directly. It then
 * checks the files on disk, the rescanned local items, the UI modal state, and the messages
 * recorded by the Notifications object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.MemoryKeychain
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.managers.CacheManagerImpl
import java.io.File
import java.lang.reflect.Proxy
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import name.kropp.kotlinx.gettext.Gettext
import okio.Path.Companion.toOkioPath

/** Moving the tools install location in settings moves the installed tools and rescans them. */
class ToolsLocationTest {
    private val tmp: File = createTempDirectory("coreb-move").toFile().also { it.deleteOnExit() }
    /**
     * Proxy double whose every call throws with the method's name, so a test fails loudly if the
     * code reaches a collaborator it should not use.
     */
    private inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("${m.name} is not expected") } as T
    /**
     * Messages shown to the user, prefixed info or error, in call order; tests compare this list
     * exactly.
     */
    private val messages = mutableListOf<String>()
    private val notifications = object : Notifications {
        override suspend fun showInfoMessage(message: String) { messages += "info: $message" }
        override suspend fun showErrorMessage(message: String) { messages += "error: $message" }
        // Update counts are not checked, so this does nothing.
        override fun setUpdatesCount(count: Long) {}
    }
    private val old = tmp / "old"
    /**
     * The starting install folder is set at construction, before the feed and LocalApplications
     * are built from these settings.
     */
    private val settings = SettingsManagerImpl(tmp / ".settings.json", StorageManagerImpl(tmp / ".storage.json"), MemoryKeychain(), unused())
        .apply { settings.update { it.setApplicationInstallDirectory(old.path) } }
    private val ui = UIGlobalState()
    private val feed = LocalApplicationsFeed(settings, ui, notifications, Gettext.fallback)
    private val locals = LocalApplications(
        feed,
        object : DetectedApplicationsFeed(unused()) {
            override fun detectedItems(locals: LocalChannelProvider) = emptyList<LocalFeedItem>()
        },
        unused<DownloadManager>(), ChannelSettingsManager(), unused<AccountManager>(), unused<ToolUninstaller>(),
        CacheManagerImpl((tmp / "local_items.json").toOkioPath(), ListSerializer(LocalFeedItem.serializer()), defaultValue = emptyList()),
        Gettext.fallback,
    )

    /**
     * Kotlin runs initializers in declaration order, so this block runs after every property above
     * exists and plants the tool before any test starts.
     */
    init {
        (old / "apps" / "IDEA-U" / "ch-0" / "241.1").mkdirs()
        // The .feed file holds the remote item as JSON, and finding it under the new folder is how
        // the tests see that the tool moved.
        File(old / "apps" / "IDEA-U" / "ch-0" / "241.1", ".feed").writeText(jsonx.encodeToString(RemoteFeedItem.serializer(), CoreTestData.remoteItem("241.1")))
    }

    @Test
    fun `installed tools move to the new location, an occupied target is refused`() = runBlocking {
        val new = tmp / "new"
        settings.settings.update { it.setApplicationInstallDirectory(new.path) }
        // onSettingsChange is called right after the update, and the checks below expect the move
        // to be complete when it returns.
        feed.onSettingsChange(settings, locals)
        assertTrue((new / "apps" / "IDEA-U" / "ch-0" / "241.1" / ".feed").isFile)
        assertFalse((old / "apps").exists())
        // After the move, local items must be rescanned and point at the new folder.
        assertEquals(listOf((new / "apps" / "IDEA-U" / "ch-0" / "241.1").path), locals.localItems.value.map { it.installDir })
        // The modal state must be back to Normal once the move ends.
        assertEquals(UIModalState.Normal, ui.state.value)
        assertEquals(listOf("info: Applications directory changed"), messages)

        // A target that already has an apps folder counts as occupied.
        val occupied = (tmp / "occupied").apply { (this / "apps").mkdirs() }
        settings.settings.update { it.setApplicationInstallDirectory(occupied.path) }
        feed.onSettingsChange(settings, locals)
        // After the refused move the settings hold the previous folder again, and the tools stay
        // where they were.
        assertEquals(new.path, settings.settings.value.getApplicationInstallDirectory())
        assertTrue((new / "apps" / "IDEA-U" / "ch-0" / "241.1" / ".feed").isFile)
        assertEquals("error: Failed to change applications directory", messages.last())
    }

    @Test
    fun `tools move into a folder that does not exist yet and their launchers stay executable`() = runBlocking {
        // A launcher under bin is marked executable, and the move must keep that file mode.
        File(old / "apps" / "IDEA-U" / "ch-0" / "241.1" / "bin", "ide.sh").apply { parentFile.mkdirs(); writeText("echo ide"); setExecutable(true) }
        // Three levels are missing, so the move has to create the parent folders itself.
        val new = tmp / "not" / "yet" / "there"
        settings.settings.update { it.setApplicationInstallDirectory(new.path) }
        feed.onSettingsChange(settings, locals)
        assertTrue((new / "apps" / "IDEA-U" / "ch-0" / "241.1" / "bin" / "ide.sh").canExecute())
        assertEquals(listOf("info: Applications directory changed"), messages)
    }
}
