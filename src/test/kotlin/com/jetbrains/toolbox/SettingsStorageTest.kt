/*
 * Checks that the settings and storage managers persist their state to real files in a temporary
 * folder. Each test changes a state flow, then waits for a background saver to write the change to
 * disk, and cancels that saver before reading the file. It then builds a fresh manager on the same
 * file and checks what that manager loaded. The settings test shares one keychain between both
 * instances, so it can check that the proxy password is absent from the JSON yet restored through
 * the keychain. A corrupt file must fall back to defaults.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.MemoryKeychain
import java.io.File
import java.lang.reflect.Proxy
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

class SettingsStorageTest {
    private val dir: File = createTempDirectory("coreb-settings").toFile().also { it.deleteOnExit() }
    /**
     * Proxy stub that answers every OsShellScriptsManager call with null; the settings constructor
     * needs one, but these tests never touch shell scripts.
     */
    private val shellScripts = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OsShellScriptsManager::class.java)) { _, _, _ -> null } as OsShellScriptsManager

    /**
     * Polls the condition every 20 ms for up to 60 seconds and treats an exception as false, so
     * reading a file that is missing or half written just retries. After the deadline it throws
     * IllegalStateException with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!runCatching(condition).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Stops the background saver and waits for a write in progress (truncate, then write) to end. */
    private fun CoroutineScope.stopSaving() = coroutineContext.job.let { runBlocking { it.cancelAndJoin() } }

    @Test
    fun `settings are saved on change and reloaded, the proxy password goes to the keychain`() {
        val file = dir / ".settings.json"
        val keychain = MemoryKeychain()
        // The same storage instance goes to both settings managers, so the reload below reads the
        // same storage state.
        val storage = StorageManagerImpl(dir / ".storage.json")
        val settings = SettingsManagerImpl(file, storage, keychain, shellScripts)
        // A settings file that does not exist yet yields defaults, in which autostart is on.
        assertTrue(settings.settings.value.autostart)

        settings.settings.update { it.copy(autostart = false).setApplicationInstallDirectory("/opt/tools") }
        settings.proxyPassword = "secret"
        // Seeing the install folder in the file shows the saver has written this change; the next
        // check expects the password never to reach the JSON.
        waitUntil { "/opt/tools" in file.readText() }
        settings.stopSaving()
        assertFalse("secret" in file.readText())

        // A second manager on the same file and keychain must see the saved values and get the
        // password back from the keychain.
        val reloaded = SettingsManagerImpl(file, storage, keychain, shellScripts)
        assertFalse(reloaded.settings.value.autostart)
        assertEquals("/opt/tools", reloaded.settings.value.getApplicationInstallDirectory())
        assertEquals("secret", reloaded.proxyPassword)

        // Unparseable content must not make construction fail; the manager falls back to defaults,
        // seen here as autostart being on again.
        file.writeText("{ not json")
        assertTrue(SettingsManagerImpl(file, storage, keychain, shellScripts).settings.value.autostart)
    }

    @Test
    fun `storage keeps accepted agreements across restarts`() {
        val file = dir / ".storage.json"
        val storage = StorageManagerImpl(file)
        // Agreements are looked up by their full text, so after the reload a text that differs
        // only in its marker must still count as not accepted.
        assertFalse(storage.isLicenseAgreementAccepted("<!-- 1 -->terms"))
        storage.setLicenseAgreementAccepted("<!-- 1 -->terms")
        storage.storage.update { it.copy(lastFeedUpdateTime = 42L) }
        // the exact field: "42" alone may stand in the first-run timestamp written at start
        waitUntil { "\"lastFeedUpdateTime\":42" in file.readText() }
        storage.stopSaving()

        val reloaded = StorageManagerImpl(file)
        assertTrue(reloaded.isLicenseAgreementAccepted("<!-- 1 -->terms"))
        assertFalse(reloaded.isLicenseAgreementAccepted("<!-- 2 -->terms"))
        assertEquals(42L, reloaded.storage.value.lastFeedUpdateTime)
    }
}
