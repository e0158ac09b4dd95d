package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class EventLogTest {
    @Test
    fun `valid events land in the event log and read back as a report, invalid ones are dropped`() {
        val log = Files.createTempDirectory("statistics").resolve("events.log").toFile()
        val logger = FeatureUsageLogger(log, "TBA", "2.0.1", "device-1")

        logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "update"
            tool = ApplicationType("IDEA-U")
            from = BuildNumber("241.1")
            to = BuildNumber("241.2")
        }
        logger.log(Fus.Counters.UI.notifications, FusEnums.UIAction.OK, FusEnums.UIGenerator.MOUSE, FusEnums.NotificationType.UNINSTALL_CONFIRMATION)
        logger.logVararg(Fus.Counters.IdeIntegration.notification) { action = "unknown action" }
        logger.log(Fus.Counters.UI.notifications, "not an action")
        logger.enabled = false
        logger.log(Fus.Counters.Performance.windowActivated)

        val events = log.readLines().map { Json.decodeFromString(LogEvent.serializer(), it) }
        assertEquals(listOf("notification", "notifications"), events.map { it.event.id })
        assertEquals(
            mapOf("action" to "update", "tool" to "IDEA-U", "from" to "241.1", "to" to "241.2"),
            events[0].event.data.mapValues { (it.value as JsonPrimitive).content },
        )
        assertEquals("toolbox.ui", events[1].group.id)
        assertEquals(
            mapOf("action" to "ok", "generator" to "mouse", "type" to "uninstall confirmation"),
            events[1].event.data.mapValues { (it.value as JsonPrimitive).content },
        )

        val report = Json.encodeToJsonElement(
            ValidatedFusReportSerializer(),
            ValidatedFusReport("TBA", "device-1", internal = null, records = listOf(ValidatedFusRecord(events))),
        )
        assertEquals(2, report.jsonObject["records"]!!.jsonArray[0].jsonObject["events"]!!.jsonArray.size)
    }
}
