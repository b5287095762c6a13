/*
 * Receives system broadcasts, logs each action and records it as a diagnostic checkpoint. Only
 * boot completion leads to any further work.
 */
package com.caltanex.coursewidget

import app.widget.AlarmScheduler.INSTANCE as AlarmScheduler
import app.widget.WidgetDiagnostics.INSTANCE as WidgetDiagnostics
import app.widget.WidgetLogStore.INSTANCE as WidgetLogStore
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CourseWidgetBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WidgetLogStore.appendLog(context, "boot.received", mapOf("action" to intent.action))
        WidgetDiagnostics.recordCheckpoint(context, "system_event:${intent.action}")
        // After a reboot, every widget is rendered again first, and only then is the next refresh
        // alarm scheduled.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            CourseWidgetProvider.updateAll(context, "boot")
            AlarmScheduler.scheduleNextRefresh(context, "boot")
        }
    }
}
