/*
 * Drives the widget provider and boot receiver through placed widgets, broadcast intents and
 * Robolectric's alarm shadow, then reads back rendered views, stored updates, alarms and the
 * diagnostics state. Courses are set in minutes from now in a zone where the local time is between
 * 12:00 and 12:59. Negative offsets are therefore already finished, and offsets of 30 hours fall
 * tomorrow. The tests cover ordering and filtering, the two empty texts, alarm receipt and the
 * bare refresh action, resize, removal of the last widget, boot handling and the fallback alarm
 * after midnight.
 */
package com.caltanex.coursewidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.widget.AlarmScheduler
import app.widget.ViewIds
import com.caltanex.coursewidget.Fixtures.context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CourseWidgetProviderTest {
    /**
     * A broadcast with this action and no alarm id is filed by the provider under the source
     * alarm:legacy.
     */
    private val refresh = "com.caltanex.coursewidget.REFRESH"

    @Before
    fun setUp() = Fixtures.useNoonZone()

    @Test
    fun updateRendersTodaysUnfinishedCoursesInStartOrderAndSetsTheAlarm() {
        // A blank teacher hides the teacher view, which rows() reports as a dash.
        val sooner = Fixtures.course("大学英语", 10, 40, teacher = " ")
        // Stored out of start order and with one course tomorrow, so the rows must come sorted by
        // start and without that course.
        Fixtures.store(Fixtures.course("高等数学", 60, 150), Fixtures.course("明日课程", 60 * 30, 60 * 31), sooner)

        val id = Fixtures.placeWidget()

        val now = Calendar.getInstance()
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the weekday characters,
        // which start with Sunday.
        val weekday = "日一二三四五六"[now.get(Calendar.DAY_OF_WEEK) - 1]
        val view = Fixtures.shown(id)
        // MONTH is zero-based, hence the + 1.
        assertEquals("${now.get(Calendar.MONTH) + 1}月${now.get(Calendar.DAY_OF_MONTH)}日 · 周$weekday", Fixtures.text(view, ViewIds.DATE_TEXT))
        assertEquals(
            listOf(listOf("大学英语", "10-40", "-", "A101"), listOf("高等数学", "60-150", "王老师", "A101")),
            Fixtures.rows(id),
        )
        view.findViewById<View>(ViewIds.HEADER)!!.performClick()
        assertEquals(Intent.ACTION_MAIN, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        val update = Fixtures.updates("system_periodic").single()
        assertEquals("api_returned", update.getString("stage"))
        assertTrue(update.getInt("parcelBytes") > 0)
        // The alarm is set for the end of the soonest unfinished course, the one ending 40 minutes
        // from now.
        assertEquals(sooner.getString("endAt"), Fixtures.iso(Fixtures.alarms().single().triggerAtTime))
    }

    @Test
    fun emptyTextTellsNoCoursesFromAllFinished() {
        Fixtures.store(Fixtures.course("明日课程", 60 * 30, 60 * 31))
        val id = Fixtures.placeWidget()
        assertEquals("今日暂无课程，好好休息一下吧～", Fixtures.text(Fixtures.shown(id), ViewIds.EMPTY_TEXT))

        // A course that ended 10 minutes ago means today has a course but none unfinished, so the
        // finished text shows and the list is hidden.
        Fixtures.store(Fixtures.course("大学英语", -100, -10))
        // updateAll renders the placed widget again, since changing the store alone does not
        // update it.
        CourseWidgetProvider.updateAll(context, "test")
        val view = Fixtures.shown(id)
        assertEquals("今日课程已结束", Fixtures.text(view, ViewIds.EMPTY_TEXT))
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.EMPTY_TEXT)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.COURSE_LIST)!!.visibility)
    }

    @Test
    fun refreshAlarmIsMarkedReceivedRendersAgainAndSetsTheNextAlarm() {
        Fixtures.store(Fixtures.course("大学英语", 10, 40))
        Fixtures.placeWidget()
        val firstId = Fixtures.state().getString("pendingId")

        // Firing the alarm delivers its intent; idling the main looper then runs anything posted
        // to it before the checks.
        shadowOf(context.getSystemService(android.app.AlarmManager::class.java)).fireAlarm(Fixtures.alarms().single())
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val received = Fixtures.events().single { it.getString("event") == "alarm.received" }.getJSONObject("details")
        assertEquals(firstId, received.getString("alarmId"))
        assertEquals("received", received.getString("status"))
        assertEquals(1, Fixtures.updates("alarm:$firstId").size)
        // The receipt schedules a replacement, so a new id is pending while still only one alarm
        // is set.
        assertNotEquals(firstId, Fixtures.state().getString("pendingId"))
        assertEquals(1, Fixtures.alarms().size)

        CourseWidgetProvider().onReceive(context, Intent(context, CourseWidgetProvider::class.java).setAction(refresh))
        // The count of one alarm after the bare refresh shows that its new registration replaced
        // the old one rather than adding another.
        assertEquals(1, Fixtures.updates("alarm:legacy").size)
        assertEquals(1, Fixtures.alarms().size)
    }

    @Test
    fun resizeRendersOnlyThatWidget() {
        Fixtures.placeWidget()
        val resized = Fixtures.placeWidget()

        CourseWidgetProvider().onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, resized)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()),
        )

        // Only the resized widget is updated, even though two are placed.
        assertEquals(listOf(resized), Fixtures.updates("resize").map { it.getInt("widgetId") })
        assertEquals(1, Fixtures.alarms().size)
    }

    @Test
    fun lastWidgetRemovedCancelsTheAlarm() {
        Fixtures.placeWidget()
        val alarmId = Fixtures.state().getString("pendingId")

        // ACTION_APPWIDGET_DISABLED is the broadcast sent when the last widget of this provider is
        // removed.
        CourseWidgetProvider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))

        assertTrue(Fixtures.alarms().isEmpty())
        assertFalse(AlarmScheduler.INSTANCE.hasPendingAlarm(context, alarmId))
        assertFalse(Fixtures.state().has("pendingId"))
        assertEquals("cancelled", Fixtures.state().getJSONArray("alarms").getJSONObject(0).getString("status"))
    }

    @Test
    fun bootCompletedRendersAndSchedulesWhileOtherBroadcastsAreOnlyLogged() {
        val id = Fixtures.placeWidget()
        val receiver = CourseWidgetBootReceiver()

        // A package-replaced broadcast is only logged and recorded as a checkpoint; it renders
        // nothing.
        receiver.onReceive(context, Intent("android.intent.action.MY_PACKAGE_REPLACED"))
        assertTrue(Fixtures.updates("boot").isEmpty())

        receiver.onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(id), Fixtures.updates("boot").map { it.getInt("widgetId") })
        // The last alarm entry is the newest registration, the one the boot handling made with
        // source boot.
        assertEquals("boot", Fixtures.state().getJSONArray("alarms").let { it.getJSONObject(it.length() - 1) }.getString("source"))
        // Both broadcasts are logged, in the order they arrived.
        val logged = Fixtures.events().filter { it.getString("event") == "boot.received" }.map { it.getJSONObject("details").getString("action") }
        assertEquals(listOf("android.intent.action.MY_PACKAGE_REPLACED", Intent.ACTION_BOOT_COMPLETED), logged)
        val checkpoints = Fixtures.state().getJSONArray("checkpoints")
        assertTrue(checkpoints.toString().contains("system_event:android.intent.action.MY_PACKAGE_REPLACED"))
    }

    @Test
    fun withNoCourseEndAheadTheAlarmIsTomorrowAtOneMinutePastMidnightAndReplacesTheOldOne() {
        // The only course ended 10 minutes ago, so no course end lies ahead and the alarm falls
        // back to 00:01 tomorrow.
        Fixtures.store(Fixtures.course("大学英语", -100, -10))
        AlarmScheduler.INSTANCE.scheduleNextRefresh(context, "test")
        val first = Fixtures.state().getString("pendingId")

        // Scheduling again must replace the first alarm, not add a second.
        AlarmScheduler.INSTANCE.scheduleNextRefresh(context, "test")

        // Built from the clock in the default zone that useNoonZone set; with local time between
        // 12:00 and 12:59, the date cannot change between scheduling and this line.
        val tomorrow = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        assertEquals(tomorrow.timeInMillis, Fixtures.alarms().single().triggerAtTime)
        assertFalse(AlarmScheduler.INSTANCE.hasPendingAlarm(context, first))
        assertTrue(AlarmScheduler.INSTANCE.hasPendingAlarm(context, Fixtures.state().getString("pendingId")))
    }
}
