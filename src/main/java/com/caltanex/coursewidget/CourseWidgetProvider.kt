/*
 * Renders the course-schedule home-screen widget and keeps it refreshed. System callbacks for
 * update and resize, plus the refresh alarms that AlarmScheduler recognises, all lead to
 * pushUpdates. pushUpdates builds one RemoteViews per widget id through buildRemoteViews, hands it
 * to AppWidgetManager, and records each step under a random revision id in WidgetDiagnostics and
 * WidgetLogStore. On Android 12 and later the course list is embedded directly as collection
 * items; below that, CourseWidgetRemoteViewsService serves the list, and the list is told to
 * reload after each pass. Every update entry point schedules the next refresh in a finally block,
 * so the refresh chain continues even when rendering throws.
 */
package com.caltanex.coursewidget

import app.widget.AlarmScheduler.INSTANCE as AlarmScheduler
import app.widget.CourseOccurrence
import app.widget.DrawableIds
import app.widget.LayoutIds
import app.widget.RemoteCollectionItemsFactory
import app.widget.ScheduleStore.INSTANCE as ScheduleStore
import app.widget.ViewIds
import app.widget.WidgetDiagnostics.INSTANCE as WidgetDiagnostics
import app.widget.WidgetLogStore.INSTANCE as WidgetLogStore
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar
import org.json.JSONObject

class CourseWidgetProvider : AppWidgetProvider() {

    /**
     * Refresh alarms are intercepted before super.onReceive, so AppWidgetProvider never dispatches
     * them to onUpdate. Every other broadcast takes the normal dispatch path.
     */
    override fun onReceive(context: Context, intent: Intent) {
        WidgetLogStore.appendLog(
            context,
            "provider.received",
            mapOf("action" to intent.action, "alarmId" to intent.getStringExtra("alarmId")),
        )
        if (AlarmScheduler.isRefreshIntent(intent)) {
            // The returned alarm id only tags the source string, so a refresh can be traced back
            // to the alarm that started it.
            val alarmId = AlarmScheduler.handleAlarmIntent(context, intent)
            try {
                updateAll(context, "alarm:$alarmId")
            } catch (e: Exception) {
                WidgetLogStore.logError(context, "provider.alarm_refresh_failed", e)
                // Rethrown after logging so the failure still reaches the system. The finally
                // block schedules the next alarm before the exception leaves onReceive.
                throw e
            } finally {
                AlarmScheduler.scheduleNextRefresh(context, "alarm:$alarmId")
            }
        } else {
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        WidgetLogStore.appendLog(
            context,
            "provider.on_update",
            mapOf("widgetIds" to appWidgetIds.joinToString(",")),
        )
        try {
            // Only the ids the system passed in are rendered here, not every instance of the
            // provider.
            pushUpdates(context, appWidgetManager, appWidgetIds, "system_periodic")
        } finally {
            AlarmScheduler.scheduleNextRefresh(context, "system_periodic")
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        WidgetLogStore.appendLog(
            context,
            "provider.resized",
            mapOf(
                "widgetId" to appWidgetId,
                "minWidth" to newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                "minHeight" to newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
            ),
        )
        try {
            // A resize re-renders just this one widget. The new size reaches the diagnostics
            // through getAppWidgetOptions in buildRemoteViews.
            pushUpdates(context, appWidgetManager, intArrayOf(appWidgetId), "resize")
        } finally {
            AlarmScheduler.scheduleNextRefresh(context, "resize")
        }
    }

    override fun onDisabled(context: Context) {
        // The system calls onDisabled when the last instance of this widget is removed, so no
        // refresh alarm is left for a provider with nothing to draw.
        AlarmScheduler.cancelScheduledAlarms(context, "last_widget_removed")
    }

    /**
     * Companion members can be called without a provider instance, as CourseWidgetBootReceiver
     * does with updateAll.
     */
    companion object WidgetUpdater {

        /**
         * Looks up every placed instance of this provider and renders them all. With no widgets
         * placed the id array is empty, so the per-widget loop renders nothing.
         */
        fun updateAll(context: Context, source: String) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, CourseWidgetProvider::class.java)
            )
            WidgetLogStore.appendLog(
                context,
                "provider.update_all",
                mapOf("widgetIds" to appWidgetIds.joinToString(","), "source" to source),
            )
            pushUpdates(context, appWidgetManager, appWidgetIds, source)
        }

        private fun pushUpdates(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            source: String
        ) {
            // Widgets are rendered one after another. An exception for one id is rethrown, which
            // leaves later ids unrendered and skips the list reload after the loop.
            for (appWidgetId in appWidgetIds) {
                // The revision ties together the log lines and diagnostic entries of this single
                // render attempt.
                val revision = WidgetDiagnostics.newRandomId()
                WidgetLogStore.appendLog(
                    context,
                    "provider.update_started",
                    mapOf("widgetId" to appWidgetId, "revision" to revision, "source" to source),
                )
                // A "building" entry is written before rendering starts, so a render that throws
                // still leaves a record of the attempt.
                WidgetDiagnostics.updateState(context) { state ->
                    state.add(
                        JSONObject()
                            .put("widgetId", appWidgetId)
                            .put("revision", revision)
                            .put("source", source)
                            .put("renderedAt", System.currentTimeMillis())
                            .put("stage", "building")
                    )
                }
                try {
                    val views = buildRemoteViews(context, appWidgetId, revision, source)
                    // Serialized size of the views, recorded for diagnostics only.
                    val parcelBytes = runCatching {
                        // The size is measured by writing the views into a pooled Parcel. The
                        // recycle in finally returns the Parcel even if writing fails, and
                        // runCatching turns any failure into a null size.
                        val parcel = Parcel.obtain()
                        try {
                            views.writeToParcel(parcel, 0)
                            parcel.dataSize()
                        } finally {
                            parcel.recycle()
                        }
                    }.getOrNull()
                    WidgetDiagnostics.updateState(context) { state ->
                        val updates = state.getList("updates")
                        // findLast picks the newest entry with this revision. If none exists, the
                        // ?. call skips the write. A null size is stored as JSONObject.NULL so the
                        // key is still present.
                        val item = updates.findLast {
                            it.optString("revision") == revision
                        }
                        item?.put("parcelBytes", parcelBytes ?: JSONObject.NULL)
                    }
                    // Returning from updateAppWidget only means the views were handed over, which
                    // is why the log below records hostDisplayConfirmed as false.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    WidgetDiagnostics.updateState(context) { state ->
                        state.recordStage(revision, "api_returned", System.currentTimeMillis())
                    }
                    WidgetLogStore.appendLog(
                        context,
                        "provider.update_submitted",
                        mapOf(
                            "widgetId" to appWidgetId,
                            "revision" to revision,
                            "source" to source,
                            "stage" to "api_returned",
                            "hostDisplayConfirmed" to false,
                            "parcelBytes" to parcelBytes,
                        ),
                    )
                } catch (e: Exception) {
                    // Only the exception's simple class name is stored, not its message.
                    WidgetDiagnostics.updateState(context) { state ->
                        state.recordStage(
                            revision,
                            "failed",
                            System.currentTimeMillis(),
                            e.javaClass.simpleName,
                        )
                    }
                    WidgetLogStore.appendLog(
                        context,
                        "provider.update_failed",
                        mapOf(
                            "widgetId" to appWidgetId,
                            "revision" to revision,
                            "source" to source,
                            "errorType" to e.javaClass.simpleName,
                        ),
                        "error",
                    )
                    throw e
                }
            }
            // Below Android 12 the list is backed by the RemoteViewsService and must be refreshed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, ViewIds.COURSE_LIST)
            }
        }

        private fun buildRemoteViews(
            context: Context,
            appWidgetId: Int,
            revision: String,
            source: String
        ): RemoteViews {
            val views = RemoteViews(context.packageName, LayoutIds.WIDGET)

            // isFinished decides what counts as remaining. The full list is kept so the
            // empty-state text can tell "no courses today" apart from "all finished".
            val allCourses = ScheduleStore.loadSchedule(context)
            val remainingCourses = allCourses.filter { !ScheduleStore.isFinished(it) }
            val date = formatToday()
            val renderedAt = System.currentTimeMillis()
            // Records what this render showed. For example, todayCount 5 and remainingCount 2 when
            // three of five courses are finished, plus the list mode chosen for the running
            // Android version.
            val payload = JSONObject()
                .put("widgetId", appWidgetId)
                .put("revision", revision)
                .put("source", source)
                .put("renderedAt", renderedAt)
                .put("date", date)
                .put("todayCount", allCourses.size)
                .put("remainingCount", remainingCourses.size)
                .put("stage", "rendered")
                .put(
                    "adapterMode",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "snapshot" else "service",
                )
            // Reading the size options is best effort. If it throws, runCatching drops the failure
            // and the payload simply lacks the four size fields.
            runCatching {
                val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
                payload
                    .put("minWidth", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
                    .put("minHeight", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
                    .put("maxWidth", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH))
                    .put("maxHeight", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
            }
            WidgetDiagnostics.updateState(context) { state ->
                state.add(payload)
            }
            WidgetDiagnostics.emit(context, "provider.render", payload, "info")

            views.setTextViewText(ViewIds.DATE_TEXT, date)

            val launchIntent = createLaunchIntent(context)
            views.setOnClickPendingIntent(ViewIds.HEADER, launchIntent)

            // From Android 12 the rows are built now and embedded in the RemoteViews, so no
            // service is needed. Each row's id is its position in remainingCourses, so the first
            // remaining course gets id 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // One view type is enough because every row comes from buildCourseItem with the
                // same layout.
                val itemsBuilder = RemoteCollectionItemsFactory.createItemsBuilder()
                    .setViewTypeCount(1)
                remainingCourses.forEachIndexed { index, course ->
                    itemsBuilder.addItem(
                        index.toLong(),
                        buildCourseItem(context, course),
                    )
                }
                views.setRemoteAdapter(ViewIds.COURSE_LIST, itemsBuilder.build())
            } else {
                val serviceIntent = createServiceIntent(context, appWidgetId)
                views.setRemoteAdapter(ViewIds.COURSE_LIST, serviceIntent)
            }
            // Each row supplies an empty fill-in intent in buildCourseItem, so a tap on a row
            // fires this template and opens the app, just like the header.
            views.setPendingIntentTemplate(ViewIds.COURSE_LIST, createLaunchIntent(context))
            views.setEmptyView(ViewIds.COURSE_LIST, ViewIds.EMPTY_TEXT)

            // Visibility is set explicitly as well as through the empty view. The text differs by
            // case: one message when the schedule has no courses at all, another when every course
            // has already finished.
            if (remainingCourses.isEmpty()) {
                views.setTextViewText(
                    ViewIds.EMPTY_TEXT,
                    if (allCourses.isEmpty()) "今日暂无课程，好好休息一下吧～" else "今日课程已结束"
                )
                views.setViewVisibility(ViewIds.COURSE_LIST, View.GONE)
                views.setViewVisibility(ViewIds.EMPTY_TEXT, View.VISIBLE)
            } else {
                views.setViewVisibility(ViewIds.EMPTY_TEXT, View.GONE)
                views.setViewVisibility(ViewIds.COURSE_LIST, View.VISIBLE)
            }

            return views
        }

        /**
         * Builds one list row. The color bar, the teacher and classroom text colors, and their tag
         * backgrounds all derive from course.color.
         */
        fun buildCourseItem(context: Context, course: CourseOccurrence): RemoteViews {
            val item = RemoteViews(context.packageName, LayoutIds.COURSE_ITEM)
            item.setTextViewText(ViewIds.COURSE_NAME, course.courseName)
            item.setTextViewText(ViewIds.COURSE_TIME, course.timeText)
            item.setTextViewText(ViewIds.COURSE_TEACHER, course.teacher)
            item.setTextViewText(ViewIds.COURSE_CLASSROOM, course.classroom)

            val bgColor = parseColor(course.color)
            item.setInt(
                ViewIds.COURSE_COLOR_BAR,
                "setBackgroundColor",
                bgColor,
            )

            item.setTextColor(ViewIds.COURSE_TEACHER, parseColor(course.color))
            item.setTextColor(ViewIds.COURSE_CLASSROOM, parseColor(course.color))
            // The tag background is a drawable picked by colorToDrawable rather than the parsed
            // color, so an unlisted color gets the default tag drawable while its text still uses
            // the parsed color.
            item.setInt(ViewIds.COURSE_TEACHER, "setBackgroundResource", colorToDrawable(course.color))
            item.setInt(ViewIds.COURSE_CLASSROOM, "setBackgroundResource", colorToDrawable(course.color))

            item.setOnClickFillInIntent(ViewIds.COURSE_ITEM, Intent())

            // Whitespace-only values count as blank and hide their tag. The else branches set
            // VISIBLE explicitly, so the row's state depends only on this course.
            if (course.teacher.isBlank()) {
                item.setViewVisibility(ViewIds.COURSE_TEACHER, View.GONE)
            } else {
                item.setViewVisibility(ViewIds.COURSE_TEACHER, View.VISIBLE)
            }
            if (course.classroom.isBlank()) {
                item.setViewVisibility(ViewIds.COURSE_CLASSROOM, View.GONE)
            } else {
                item.setViewVisibility(ViewIds.COURSE_CLASSROOM, View.VISIBLE)
            }
            return item
        }

        /**
         * Any string that Color.parseColor rejects, such as "#12", falls back to a fixed RGB color
         * instead of failing the render.
         */
        private fun parseColor(color: String): Int {
            return try {
                Color.parseColor(color)
            } catch (_: Throwable) {
                Color.rgb(66, 189, 201)
            }
        }

        private fun colorToDrawable(color: String): Int {
            // Matching is case-insensitive, so "#2A82E4" and "#2a82e4" pick the same blue tag. Any
            // color outside these eight falls back to the default drawable.
            return when (color.lowercase()) {
                "#2a82e4" -> DrawableIds.BG_TAG_BLUE
                "#3dbf3d" -> DrawableIds.BG_TAG_GREEN
                "#e3a33d" -> DrawableIds.BG_TAG_ORANGE
                "#1ec1c3" -> DrawableIds.BG_TAG_TEAL
                "#c3c74c" -> DrawableIds.BG_TAG_YELLOW
                "#8f99eb" -> DrawableIds.BG_TAG_PURPLE
                "#e88b8c" -> DrawableIds.BG_TAG_PINK
                "#8ad466" -> DrawableIds.BG_TAG_LIME
                else -> DrawableIds.BG_TAG_DEFAULT
            }
        }

        private fun formatToday(): String {
            val today = Calendar.getInstance()
            val dayNames = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
            // Calendar.MONTH is zero-based and DAY_OF_WEEK runs from 1 for Sunday to 7, hence the
            // +1 here and the -1 below. For example, MONTH 2, day 5 and DAY_OF_WEEK 3 give "3月5日 ·
            // 周二".
            val month = today.get(Calendar.MONTH) + 1
            val day = today.get(Calendar.DAY_OF_MONTH)
            val weekday = dayNames[today.get(Calendar.DAY_OF_WEEK) - 1]
            return "${month}月${day}日 · $weekday"
        }

        private fun createLaunchIntent(context: Context): PendingIntent {
            // Falls back to a bare MAIN/LAUNCHER intent limited to this package when the package
            // manager reports no launch intent.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same
            // PendingIntent, updated in place. An explicit mutability flag is required when
            // targeting Android 12 or later.
            return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun createServiceIntent(context: Context, appWidgetId: Int): Intent {
            return Intent(context, CourseWidgetRemoteViewsService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Extras are ignored when intents are compared, so the intent's own URI, which
                // carries the widget id extra, is set as its data. This keeps each widget's
                // service intent distinct.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
        }
    }
}
