/*
 * Builds the list service with Robolectric and takes its factory. It checks that the factory
 * serves the unfinished courses sorted by start, then no rows once the schedule is cleared and the
 * data set is reloaded.
 */
package com.caltanex.coursewidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import app.widget.ScheduleStore
import app.widget.ViewIds
import com.caltanex.coursewidget.Fixtures.context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseWidgetRemoteViewsFactoryTest {
    @Test
    fun servesOneRowPerUnfinishedCourseUntilTheScheduleIsCleared() {
        Fixtures.useNoonZone()
        // Stored out of start order and with one course already ended, which must get no row.
        Fixtures.store(Fixtures.course("高等数学", 60, 150), Fixtures.course("已结束", -100, -10), Fixtures.course("大学英语", 10, 40))
        val intent = Intent(context, CourseWidgetRemoteViewsService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
        val service = Robolectric.buildService(CourseWidgetRemoteViewsService::class.java, intent).create().bind().get()

        // onCreate is called by hand, so the factory has loaded its courses before count is read.
        val factory = service.onGetViewFactory(intent).apply { onCreate() }

        val names = (0 until factory.count).map {
            // Each row is applied into a throwaway parent so that its course-name view can be
            // read.
            factory.getViewAt(it).apply(context, FrameLayout(context)).findViewById<TextView>(ViewIds.COURSE_NAME)!!.text.toString()
        }
        assertEquals(listOf("大学英语", "高等数学"), names)
        ScheduleStore.INSTANCE.clearSchedule(context)
        // The factory keeps its list until onDataSetChanged reloads it, so the cleared store shows
        // only after this call.
        factory.onDataSetChanged()
        assertEquals(0, factory.count)
    }
}
