package com.caltanex.coursewidget

import android.view.View
import app.widget.ViewIds
import expo.modules.kotlin.AppContext
import java.io.File
import java.text.SimpleDateFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example, run by the README's start command and not by the plain test run: the
 * launcher places a widget, the app hands the module the schedule in the file that -Dpayload
 * names, and what the widget then shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val widget = Fixtures.placeWidget()
        val module = CourseWidgetModule().apply { appContext = AppContext(Fixtures.context) }.definition()
        module.call("updateSchedule", File(System.getProperty("payload")).readText())

        val view = Fixtures.shown(widget)
        println(Fixtures.text(view, ViewIds.DATE_TEXT))
        Fixtures.rows(widget).forEach { row -> println("  " + row.filter { it != "-" }.joinToString("  ")) }
        if (view.findViewById<View>(ViewIds.EMPTY_TEXT)!!.visibility == View.VISIBLE) {
            println("  " + Fixtures.text(view, ViewIds.EMPTY_TEXT))
        }
        println("refresh alarm: " + SimpleDateFormat("yyyy-MM-dd HH:mm z").format(Fixtures.alarms().single().triggerAtTime))
    }
}
