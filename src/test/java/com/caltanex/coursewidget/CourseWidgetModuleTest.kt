/*
 * Each test runs after setUp has placed one widget and sent a two-course schedule through
 * updateSchedule, so the state already holds a pending alarm id. The tests check rendering and the
 * alarm after updateSchedule, clearSchedule and refreshWidget. They also check the log read,
 * export and clear functions, pinning support, the background hook and the fixed answers of the
 * enabled functions.
 */
package com.caltanex.coursewidget

import app.widget.ViewIds
import com.caltanex.coursewidget.Fixtures.context
import expo.modules.kotlin.AppContext
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls the module through the Expo host's stand-in, as the app's JavaScript does. */
@RunWith(RobolectricTestRunner::class)
class CourseWidgetModuleTest {
    private val module = CourseWidgetModule().apply { appContext = AppContext(context) }.definition()
    private var widget = 0

    @Before
    fun setUp() {
        // The noon zone keeps courses 10 to 40 and 60 to 150 minutes from now on today's date.
        Fixtures.useNoonZone()
        widget = Fixtures.placeWidget()
        module.call("updateSchedule", Fixtures.payload(Fixtures.course("大学英语", 10, 40), Fixtures.course("高等数学", 60, 150)))
    }

    @Test
    fun updateScheduleRendersTheCoursesAndSetsTheAlarm() {
        assertEquals(listOf("大学英语", "高等数学"), Fixtures.rows(widget).map { it[0] })
        assertEquals(1, Fixtures.alarms().size)
        // Exactly one dated update with source schedule_sync, the one from setUp's updateSchedule.
        assertEquals(1, Fixtures.updates("schedule_sync").size)
    }

    @Test
    fun clearScheduleShowsTheNoCourseTextAndCancelsTheAlarm() {
        module.call("clearSchedule")
        assertEquals("今日暂无课程，好好休息一下吧～", Fixtures.text(Fixtures.shown(widget), ViewIds.EMPTY_TEXT))
        assertTrue(Fixtures.alarms().isEmpty())
        assertFalse(Fixtures.state().has("pendingId"))
    }

    @Test
    fun refreshWidgetRendersAndSetsTheAlarmAgain() {
        val before = Fixtures.state().getString("pendingId")
        module.call("refreshWidget")
        assertEquals(1, Fixtures.updates("app_refresh").size)
        // A fresh registration replaces the pending id, so it differs from the one setUp left.
        assertTrue(Fixtures.state().getString("pendingId") != before)
        assertEquals(1, Fixtures.alarms().size)
    }

    @Test
    fun logsAreReadExportedAndClearedKeepingThePendingAlarm() {
        val lines = (module.call("readWidgetLogs") as String).lines().filter(String::isNotBlank)
        assertTrue(lines.any { it.contains("\"module.update_schedule\"") })
        assertTrue(lines.any { it.contains("\"diagnostics.export\"") })

        val uri = module.call("exportWidgetLogs") as String
        assertTrue(uri.startsWith("file:"))
        // The export ends with the saved-checkpoints line, so the diagnostics text follows the log
        // lines.
        assertTrue(File(URI(uri)).readLines().last().contains("diagnostics.saved_checkpoints"))

        val pending = Fixtures.state().getString("pendingId")
        module.call("clearWidgetLogs")
        assertTrue(Fixtures.events().isEmpty())
        assertFalse(File(URI(uri)).exists())
        // Clearing the logs empties the log file and deletes the export, but the state is only
        // trimmed: just the alarms and pendingId keys remain, and the one alarm left is the
        // pending one.
        assertEquals(setOf("alarms", "pendingId"), Fixtures.state().keys().asSequence().toSet())
        assertEquals(pending, Fixtures.state().getJSONArray("alarms").getJSONObject(0).getString("alarmId"))
    }

    @Test
    fun pinningAnswersFalseWhereTheLauncherCannotPin() {
        Fixtures.widgetManager().setRequestPinAppWidgetSupported(false)
        assertEquals(false, module.call("requestPinAppWidget"))
    }

    @Test
    fun goingToTheBackgroundRecordsACheckpoint() {
        module.activityEntersBackground()
        // The checkpoint's source is found by searching the text of the whole array.
        assertTrue(Fixtures.state().getJSONArray("checkpoints").toString().contains("\"app_background\""))
    }

    @Test
    fun enabledFunctionsAnswerAsWritten() {
        module.call("refreshLiveActivity")
        assertEquals(false, module.call("setEnabled", false))
        assertEquals(true, module.call("isEnabled"))
    }
}
