/*
 * Exposes an Expo native module that lets JavaScript drive the Android course widget and its logs.
 * Schedule calls first store or clear the JSON payload, then call CourseWidgetProvider.updateAll,
 * then schedule or cancel alarms, so the update and the alarm step run after storage has changed.
 * Log functions read, export or clear WidgetLogStore entries, adding WidgetDiagnostics output when
 * reading or exporting. Several entry points record a checkpoint or log line before doing their
 * work.
 */
package com.caltanex.coursewidget

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Build
import app.widget.AlarmScheduler.INSTANCE as AlarmScheduler
import app.widget.ScheduleStore.INSTANCE as ScheduleStore
import app.widget.WidgetDiagnostics.INSTANCE as WidgetDiagnostics
import app.widget.WidgetLogStore.INSTANCE as WidgetLogStore

class CourseWidgetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CourseWidgetModule")

    OnActivityEntersBackground {
      appContext.context?.applicationContext?.let {
        WidgetDiagnostics.recordCheckpoint(it, "app_background")
      }
    }

    AsyncFunction("updateSchedule") { jsonPayload: String ->
      val context = appContext.context ?: return@AsyncFunction
      // This local shadows the module's appContext, so later lines in this block use the
      // application Context; a missing context makes the call resolve without doing anything.
      val appContext = context.applicationContext ?: return@AsyncFunction
      WidgetDiagnostics.recordCheckpoint(appContext, "before_schedule_sync")
      WidgetLogStore.appendLog(appContext, "module.update_schedule")
      ScheduleStore.saveSchedule(appContext, jsonPayload)
      CourseWidgetProvider.updateAll(appContext, "schedule_sync")
      AlarmScheduler.scheduleNextRefresh(appContext, "schedule_sync")
    }

    AsyncFunction("clearSchedule") {
      val context = appContext.context ?: return@AsyncFunction
      val appContext = context.applicationContext ?: return@AsyncFunction
      WidgetLogStore.appendLog(appContext, "module.clear_schedule")
      ScheduleStore.clearSchedule(appContext)
      CourseWidgetProvider.updateAll(appContext, "schedule_clear")
      AlarmScheduler.cancelScheduledAlarms(appContext, "schedule_clear")
    }

    AsyncFunction("refreshWidget") {
      // Unlike updateSchedule and clearSchedule, a missing context here throws
      // IllegalArgumentException instead of returning quietly.
      val context = requireNotNull(appContext.context?.applicationContext)
      WidgetDiagnostics.recordCheckpoint(context, "app_before_refresh")
      WidgetLogStore.appendLog(context, "module.refresh_widget")
      try {
        CourseWidgetProvider.updateAll(context, "app_refresh")
      } finally {
        // Reschedule even if the refresh fails.
        AlarmScheduler.scheduleNextRefresh(context, "app_refresh")
      }
    }

    AsyncFunction("readWidgetLogs") {
      val context = requireNotNull(appContext.context?.applicationContext)
      WidgetDiagnostics.recordCheckpoint(context, "log_export")
      // The result is the recent logs and the diagnostics export, joined by one newline.
      WidgetLogStore.readRecentLogs(context) + "\n" + WidgetDiagnostics.exportDiagnostics(context)
    }

    AsyncFunction("exportWidgetLogs") {
      val context = requireNotNull(appContext.context?.applicationContext)
      WidgetDiagnostics.recordCheckpoint(context, "file_export")
      WidgetLogStore.exportSnapshot(context, WidgetDiagnostics.exportDiagnostics(context))
    }

    AsyncFunction("clearWidgetLogs") {
      val context = requireNotNull(appContext.context?.applicationContext)
      // This runs before clearLogs, so it sees the log store before it is emptied.
      WidgetDiagnostics.retainPendingId(context)
      WidgetLogStore.clearLogs(context)
    }

    AsyncFunction("requestPinAppWidget") {
      val context = appContext.context?.applicationContext ?: return@AsyncFunction false
      // Pin requests need API 26 (O) or later; older devices get false.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction false

      val manager = AppWidgetManager.getInstance(context)
      val provider = ComponentName(context, CourseWidgetProvider::class.java)
      if (!manager.isRequestPinAppWidgetSupported) return@AsyncFunction false
      // The Boolean from AppWidgetManager becomes the JavaScript result; no success callback or
      // extras are passed.
      manager.requestPinAppWidget(provider, null, null)
    }

    AsyncFunction("refreshLiveActivity") {
      // No-op on Android.
    }

    // This echoes the given flag and stores nothing, so isEnabled still returns true.
    AsyncFunction("setEnabled") { enabled: Boolean ->
      enabled
    }

    Function("isEnabled") {
      true
    }
  }
}
