/*
 * Loads the stored schedule, drops the finished courses and serves one row per remaining course to
 * the widget's list. load runs on onCreate and again on each onDataSetChanged, so the rows follow
 * the store only when the host asks for a reload; onDestroy empties the list.
 */
package com.caltanex.coursewidget

import app.widget.CourseOccurrence
import app.widget.ScheduleStore.INSTANCE as ScheduleStore
import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Serves the course list below Android 12: the same unfinished courses that the provider embeds
 * on Android 12 and later, one row each.
 */
class CourseWidgetRemoteViewsFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
    private var courses: List<CourseOccurrence> = emptyList()

    private fun load() {
        courses = ScheduleStore.loadSchedule(context).filter { !ScheduleStore.isFinished(it) }
    }

    override fun onCreate() = load()

    override fun onDataSetChanged() = load()

    override fun onDestroy() {
        courses = emptyList()
    }

    override fun getCount(): Int = courses.size

    /**
     * position must be below getCount, which reads the same list that load last set.
     */
    override fun getViewAt(position: Int): RemoteViews =
        CourseWidgetProvider.buildCourseItem(context, courses[position])

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
