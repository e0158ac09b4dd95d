/*
 * Covers SelfSettings serialization and its project and ordering helpers. The lenient parser
 * ignores unknown keys such as future_key and fills in missing sections. diskWriter must read back
 * its own output but rejects unknown keys. The second test chains helpers, each one returning a
 * SelfSettings that the next call builds on. The third test checks which UI languages are offered.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.ApplicationType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SelfSettingsTest {
    @Test
    fun `settings file round-trips, with unknown keys ignored and missing ones defaulted`() {
        val text = """
            {"autostart": false, "future_key": 1,
             "ui": {"language": "de", "theme": "Dark", "window_mode": true, "hotkey": "ctrl shift T"},
             "proxy": {"enabled": true, "type": "HTTP", "host": "proxy.local", "port": 3128, "auth": {"username": "u"}},
             "update": {"filter": {"quality": {"name": "EAP", "order_value": 20}}},
             "jetbrains_account": {"active": "acc-1"}}
        """
        // Unknown keys are accepted only because the lenient parser is used here.
        val settings = SelfSettings.parser.decodeFromString(SelfSettings.serializer(), text)
        assertEquals(false, settings.autostart)
        assertEquals(UILanguage.DE, settings.ui.language)
        assertEquals(Theme.Dark, settings.ui.theme)
        assertEquals(ProxyType.HTTP, settings.proxy.type)
        assertEquals("u", settings.proxy.auth.username)
        // The quality's order is read from the JSON key order_value.
        assertEquals(20, settings.update.filter.quality.order)
        assertEquals("acc-1", settings.jba.active)
        // missing sections take their defaults
        assertEquals(2, settings.channelHistory)
        assertEquals(InternalSettings(), settings.internal)

        // This round trip goes through diskWriter in both directions.
        val written = SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings)
        assertEquals(settings, SelfSettings.diskWriter.decodeFromString(SelfSettings.serializer(), written))
        // the disk format is strict about keys it does not know
        assertFailsWith<Exception> { SelfSettings.diskWriter.decodeFromString(SelfSettings.serializer(), text) }
    }

    @Test
    fun `project marks and tool ordering`() {
        val a = ApplicationIdAndChannel(ApplicationType("IDEA-U"), "ch-0")
        val b = ApplicationIdAndChannel(ApplicationType("PyCharm-P"), "ch-1")
        // a is only in the local ordering and b only in the manual ordering; /p1 is favorite and
        // opens with a, and /p2 is hidden.
        val settings = SelfSettings(ordering = OrderingSettings(local = listOf(a), manual = listOf(b)))
            .markProjectFavorite("/p1", true)
            .markProjectHidden("/p2", true)
            .setProjectDefaultOpenItem("/p1", a)
        assertEquals(setOf("/p1"), settings.favoriteProjects)
        // hiddenProjects is a map keyed by project path.
        assertEquals(setOf("/p2"), settings.hiddenProjects.keys)
        assertEquals(a, settings.getDefaultOpenItem("/p1"))
        // A project with no chosen item gives an empty result, not null.
        assertTrue(settings.getDefaultOpenItem("/p2").isEmpty())
        assertTrue(settings.markProjectHidden("/p2", false).hiddenProjects.isEmpty())
        // The local list comes first and the manual list second, so a is 0 and b is 1. The
        // unlisted pair of b with ch-9 gets 2, one past the two listed entries.
        assertEquals(0, settings.getOrderingIndex(a.applicationId, "ch-0"))
        assertEquals(1, settings.getOrderingIndex(b.applicationId, "ch-1"))
        assertEquals(2, settings.getOrderingIndex(b.applicationId, "ch-9"))
    }

    @Test
    fun `internal languages are offered only in internal mode`() {
        val internal = UILanguage.values().filter { it.isInternal }
        // The default settings hide every language flagged isInternal.
        assertTrue(SelfSettings().supportedLanguages.none { it in internal })
        // In internal mode every language is offered, in enum order.
        assertEquals(UILanguage.values().toList(), SelfSettings(internal = InternalSettings(enabled = true)).supportedLanguages)
    }
}
