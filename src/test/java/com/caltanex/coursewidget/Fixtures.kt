package com.caltanex.coursewidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.widget.ScheduleStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test data and readers shared by the widget and module tests. */
object Fixtures {
    const val MINUTE = 60_000L

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Makes the device zone one where it is about noon now, so that courses a few hours either
     * side of now are all today.
     */
    fun useNoonZone() {
        val utcHour = ((System.currentTimeMillis() / 3_600_000L) % 24).toInt()
        val offset = (12 - utcHour).let { if (it > 12) it - 24 else it }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)))
    }

    fun iso(at: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(at)

    /** A course from now + startMinutes to now + endMinutes. */
    fun course(name: String, startMinutes: Int, endMinutes: Int, teacher: String = "王老师"): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("courseName", name).put("timeText", "$startMinutes-$endMinutes")
            .put("teacher", teacher).put("classroom", "A101").put("color", "#2A82E4")
            .put("startAt", iso(now + startMinutes * MINUTE)).put("endAt", iso(now + endMinutes * MINUTE))
    }

    fun payload(vararg courses: JSONObject): String =
        JSONObject().put("occurrences", JSONArray(courses.toList())).toString()

    fun store(vararg courses: JSONObject) = ScheduleStore.INSTANCE.saveSchedule(context, payload(*courses))

    fun widgetManager() = shadowOf(AppWidgetManager.getInstance(context))

    /** Places a widget the way a launcher does; its views are applied inside a host view. */
    fun placeWidget(): Int = widgetManager().apply { alwaysRecreateViewsDuringUpdate = true }.createWidget(CourseWidgetProvider::class.java, app.widget.LayoutIds.WIDGET)

    fun shown(widgetId: Int): View = widgetManager().getViewFor(widgetId)

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id)!!.text.toString()

    /** The rows the list shows: each row's course name, time, teacher and classroom. */
    fun rows(widgetId: Int): List<List<String>> {
        val list = shown(widgetId).findViewById<ListView>(app.widget.ViewIds.COURSE_LIST)!!
        return (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list)
            listOf(app.widget.ViewIds.COURSE_NAME, app.widget.ViewIds.COURSE_TIME, app.widget.ViewIds.COURSE_TEACHER, app.widget.ViewIds.COURSE_CLASSROOM)
                .map { id -> row.findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" } }
        }
    }

    fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** The events of the current log file, one a line. */
    fun events(): List<JSONObject> = java.io.File(context.filesDir, "diagnostics/course-widget/native.jsonl")
        .let { if (it.exists()) it.readLines().filter(String::isNotBlank).map(::JSONObject) else emptyList() }

    fun updates(source: String) = state().getJSONArray("updates").let { a -> (0 until a.length()).map(a::getJSONObject) }
        .filter { it.optString("source") == source && it.has("date") }

    fun state(): JSONObject = JSONObject(context.getSharedPreferences("courseWidgetDiagnostics", 0).getString("state", "{}")!!)
}
