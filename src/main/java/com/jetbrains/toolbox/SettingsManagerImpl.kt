/*
 * Settings live in one state flow: they are loaded from the file at construction, and a collector
 * on the IO dispatcher writes back every new value. Writes go to a temporary file that is then
 * moved over the settings file. The proxy password bypasses the flow and reads or writes the
 * keychain directly on each access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.coroutines.CoroutineContext

/**
 * Keeps the program's settings in [settingsFile]: loaded once at start (defaults when the file is missing
 * or unreadable) and written back on every change. The proxy password lives in the keychain, not in the file.
 */
class SettingsManagerImpl(
    private val settingsFile: File,
    private val storage: StorageManagerImpl,
    private val keychain: Keychain,
    private val osShellScriptsManager: OsShellScriptsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : SettingsManager, CoroutineScope {

    /**
     * Held separately so the collector can recognise the loaded instance by identity and skip
     * writing it; any other instance is saved, even one equal to it.
     */
    private val loaded = load()

    override val settings = MutableStateFlow(loaded)

    init {
        // Every value other than the loaded one is written, even one set before this collector starts.
        launch { settings.collect { if (it !== loaded) save() } }
    }

    /**
     * Reads the keychain on every get, with an absent entry giving an empty string; each set
     * writes through at once.
     */
    override var proxyPassword: String
        get() = keychain.fetchFromKeychain(PROXY_PASSWORD_KEY) ?: ""
        set(value) = keychain.writeToKeychain(PROXY_PASSWORD_KEY, value)

    private fun load(): SelfSettings {
        // A missing file yields defaults without a log line; the file is first written on the
        // first change.
        if (!settingsFile.isFile) return SelfSettings()
        return try {
            SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText())
        } catch (t: Throwable) {
            Logger.error(t, "Failed to read settings from $settingsFile, using defaults")
            SelfSettings()
        }
    }

    // Saves from the change collector and direct callers run one at a time, each writing the value current when it
    // starts; written aside and moved in, so the file is never left half-written.
    @Synchronized
    fun save() {
        try {
            settingsFile.parentFile?.mkdirs()
            // The temporary file sits beside the target, so the move stays on one file system.
            val next = File(settingsFile.path + ".tmp")
            next.writeText(SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings.value))
            Files.move(next.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (t: Throwable) {
            // Failures are only logged; the next change tries again.
            Logger.error(t, "Failed to save settings to $settingsFile")
        }
    }

    private companion object {
        const val PROXY_PASSWORD_KEY = "proxy_password"
    }
}
