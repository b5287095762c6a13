/*
 * Exercises the diagnostics state through the scheduler and the diagnostics object, seeding raw
 * state into the same preferences that Fixtures.state reads back. The tests cover the pending
 * alarm from scheduling to receipt, a registration refused by a shadowed AlarmManager, an overdue
 * checkpoint and its export, trimming the state to the pending alarm, and state text that is not
 * JSON.
 */
package app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.caltanex.coursewidget.Fixtures.events
import com.caltanex.coursewidget.Fixtures.state
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** An AlarmManager that refuses every registration. */
@Implements(AlarmManager::class)
class RefusingAlarmManager {
    /**
     * While this shadow is configured, Robolectric runs this in place of AlarmManager's own
     * method, so every registration through setAndAllowWhileIdle fails with SecurityException.
     */
    @Implementation
    fun setAndAllowWhileIdle(type: Int, triggerAtMillis: Long, operation: PendingIntent): Unit = throw SecurityException()
}

@RunWith(RobolectricTestRunner::class)
class WidgetDiagnosticsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val diagnostics = WidgetDiagnostics.INSTANCE

    /**
     * Uses the same preferences name and key that Fixtures.state reads; commit writes
     * synchronously, so the next call sees the new state.
     */
    private fun saveState(state: String) =
        context.getSharedPreferences("courseWidgetDiagnostics", 0).edit().putString("state", state).commit()

    @Test
    fun scheduledAlarmIsPendingUntilReceived() {
        AlarmScheduler.INSTANCE.scheduleNextRefresh(context, "test")
        val alarmId = diagnostics.pendingAlarmId(context)
        assertNotNull(alarmId)

        // The intent holds only the alarmId extra, so the receipt is matched by that id alone.
        AlarmScheduler.INSTANCE.handleAlarmIntent(context, Intent().putExtra("alarmId", alarmId))

        assertNull(diagnostics.pendingAlarmId(context))
        val received = events().single { it.getString("event") == "alarm.received" }.getJSONObject("details")
        assertEquals(alarmId, received.getString("alarmId"))
        assertEquals("received", received.getString("status"))
        assertTrue(received.has("lateMs"))
    }

    @Test
    @Config(shadows = [RefusingAlarmManager::class])
    fun failedRegistrationIsMarkedLoggedAndRethrown() {
        assertThrows(SecurityException::class.java) { AlarmScheduler.INSTANCE.scheduleNextRefresh(context, "test") }

        val alarm = state().getJSONArray("alarms").getJSONObject(0)
        assertEquals("registration_failed", alarm.getString("status"))
        assertEquals("SecurityException", alarm.getString("errorType"))
        assertTrue(events().any { it.getString("event") == "alarm.schedule_failed" })
        assertNull(diagnostics.pendingAlarmId(context))
    }

    @Test
    fun checkpointAfterThePendingTriggerTimeWarnsAndFilesAnIncidentThenExportGroupsTheRecords() {
        // A trigger time 5000 ms in the past makes a1 overdue, so overdueMs is at least 5000 when
        // the checkpoint runs.
        val triggerAt = System.currentTimeMillis() - 5000
        // scheduledAt 1 comes back later as the timestamp of the export's saved-alarms line.
        saveState("""{"alarms":[{"alarmId":"a1","triggerAt":$triggerAt,"scheduledAt":1}],"pendingId":"a1"}""")

        diagnostics.recordCheckpoint(context, "test")

        val checkpoint = events().last { it.getString("event") == "diagnostics.checkpoint" }
        assertEquals("warn", checkpoint.getString("level"))
        assertTrue(checkpoint.getJSONObject("details").getLong("overdueMs") >= 5000)
        assertEquals(1, state().getJSONArray("incidents").length())

        // The export is read as JSON lines: the export header first, then one line each for saved
        // alarms, incidents and checkpoints, in that order.
        val lines = diagnostics.exportDiagnostics(context).lines().map(::JSONObject)
        assertEquals("a1", lines[0].getJSONObject("details").getString("pendingId"))
        assertEquals(
            listOf("diagnostics.export", "diagnostics.saved_alarms", "diagnostics.saved_incidents", "diagnostics.saved_checkpoints"),
            lines.map { it.getString("event") },
        )
        // lines[1] is the saved-alarms line, and its timestamp 1 is the scheduledAt seeded above.
        assertEquals(1L, lines[1].getLong("timestamp"))
    }

    @Test
    fun retainPendingIdWithNoPendingAlarmEmptiesTheState() {
        // The only alarm has already been received and no pendingId is set, so nothing is kept:
        // even the checkpoints go, leaving the empty object.
        saveState("""{"alarms":[{"alarmId":"a1","status":"received"}],"checkpoints":[{"observedAt":1}]}""")

        diagnostics.retainPendingId(context)

        assertEquals("{}", state().toString())
    }

    @Test
    fun unreadableStateIsLoggedAndNotThrown() {
        // Text that is not JSON: the checkpoint must log the parse failure with its exception
        // type, throw nothing and leave no alarm pending.
        saveState("not json")

        diagnostics.recordCheckpoint(context, "test")

        assertNull(diagnostics.pendingAlarmId(context))
        assertEquals("JSONException", events().single { it.getString("event") == "diagnostics.state_failed" }.getJSONObject("details").getString("errorType"))
    }
}
