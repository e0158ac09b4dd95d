/*
 * Tests the small handlers behind a tool's settings page: the shell script name field, the
 * auto-update toggles and the heap size (Xmx) checks. A reflective ApplicationManager proxy
 * records, in saved, every ChannelSettings passed to a saveChannelSettings method, so the tests
 * read the saves from that list. The tool model is built with settings as its channel settings and
 * as part of its update filter, so each save can be compared with a copy of settings.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.CoreTestData
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.ToolUpdateFilter
import com.jetbrains.toolbox.datamodel.ToolUpdateQuality
import com.jetbrains.toolbox.datamodel.ToolUpdateVersion
import com.jetbrains.toolbox.isAllowedFilename
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers

class ToolSettingsPageTest {
    /**
     * customName and installAutomatically are set so the tests can see which fields a save keeps
     * and which it changes.
     */
    private val settings = ChannelSettings(customName = "Mine", installAutomatically = true)
    private val tool = ApplicationManagerModelLocalEntryModel(
        ApplicationManagerModelRemoteFeedItem.fromFeedItem(CoreTestData.remoteItem("241.1")), true, null, "", "", false,
        ToolSettingsModel(), false, true, false, settings, "ch-0", null, null, null, null,
        ToolUpdateFilter(ToolUpdateQuality(emptyList()), ToolUpdateVersion(false, settings)), emptyList(), emptyMap(),
    )
    private val saved = mutableListOf<ChannelSettings>()
    // saves run at once on the caller's thread
    private val applicationManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApplicationManager::class.java)) { _, method, args ->
        when {
            method.name == "getCoroutineContext" -> Dispatchers.Unconfined
            // The settings are the third argument of every method whose name starts with
            // saveChannelSettings; all other calls return null.
            method.name.startsWith("saveChannelSettings") -> saved.add(args[2] as ChannelSettings).let { Unit }
            else -> null
        }
    } as ApplicationManager

    @Test
    fun `a valid shell script name is saved with the tool's other settings, an invalid one only marks the field`() {
        // Answers every call with isAllowedFilename of its first argument, so validity here
        // follows that rule alone; for example "my/idea" fails and "my-idea" passes.
        val scripts = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OsShellScriptsManager::class.java)) { _, _, args ->
            (args[0] as String).isAllowedFilename()
        } as OsShellScriptsManager
        val name = mutableStateOf("")
        val error = mutableStateOf(false)
        val onChange = ShellScriptNameChangeHandler(scripts, applicationManager, name, error, tool)

        onChange("my-idea")
        // A valid name is saved as a copy of the tool's settings with only shellScript changed.
        assertEquals(listOf(settings.copy(shellScript = "my-idea")), saved)
        assertFalse(error.value)

        // An invalid name still reaches the field's state and raises the error flag, but it adds
        // no save.
        onChange("my/idea")
        assertEquals("my/idea" to true, name.value to error.value)
        assertEquals(1, saved.size)
    }

    @Test
    fun `update toggles save the channel settings`() {
        // ToolAutoUpdateHandler(false) turns automatic install off. Each setter call then saves it
        // as on, whatever its argument, because the argument only decides the version filter: true
        // pins the feed item's major version, and false clears it.
        ToolAutoUpdateHandler(applicationManager, tool)(false)
        ToolSettingsAutoUpdateSetter(applicationManager, tool)(true)
        ToolSettingsAutoUpdateSetter(applicationManager, tool)(false)
        assertEquals(listOf(false, true, true), saved.map { it.installAutomatically })
        assertEquals(tool.feedItem.majorVersion, saved[1].filter.version)
        assertNull(saved[2].filter.version)
        // customName survives the setters, so they change only the fields they own.
        assertEquals("Mine", saved[2].customName)
    }

    @Test
    fun `heap size must be a whole number of megabytes, not below the tool's default`() {
        // Returns the overall validity plus the invalid and out-of-range flags for one input, with
        // the tool's default heap at 750.
        fun check(input: String): Triple<Boolean, Boolean, Boolean> {
            val state = mutableStateOf(input)
            val invalid = mutableStateOf(IsInvalidXmxPredicate(state))
            val outOfRange = mutableStateOf(IsOutOfRangeXmxPredicate(state, 750L))
            return Triple(IsValidXmxPredicate(invalid, outOfRange), invalid.value, outOfRange.value)
        }
        // Empty input is valid. "2g" is not a whole number, so it sets only invalid. "512" parses
        // but is below 750, so it sets only outOfRange.
        assertEquals(Triple(true, false, false), check(""))
        assertEquals(Triple(true, false, false), check("2048"))
        assertEquals(Triple(false, true, false), check("2g"))
        assertEquals(Triple(false, false, true), check("512"))
    }
}
