/*
 * Arms one wake-up alarm that broadcasts a refresh action to the widget provider. It fires at the
 * end of the next unfinished course today or, when there is none, at 00:01 tomorrow. Each
 * registration gets a fresh random ID placed in the PendingIntent data URI, so alarms stay
 * distinguishable. Diagnostics state records each step: started, registered or failed, received
 * and cancelled. After a new alarm is accepted, the previously pending ID and the ID-less form are
 * cancelled. The scheduling, cancelling and receiving methods are synchronized on the singleton,
 * so their reads and writes of the pending ID do not interleave.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.caltanex.coursewidget.CourseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class AlarmScheduler {
    public static final AlarmScheduler INSTANCE = new AlarmScheduler();

    private AlarmScheduler() {
    }

    /**
     * The new alarm is set before the previous one is cancelled, so if the system call throws, the
     * old alarm is still armed and the widget keeps a refresh. The registration entry is stored
     * before the call so that the failure path can find it by ID.
     */
    public final synchronized void scheduleNextRefresh(Context context, String source) {
        try {
            WidgetDiagnostics widgetDiagnostics = WidgetDiagnostics.INSTANCE;
            widgetDiagnostics.recordCheckpoint(context, "before_schedule:" + source);
            Calendar calendar = Calendar.getInstance();
            // Any time today becomes tomorrow 00:01:00.000.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            ScheduleStore scheduleStore = ScheduleStore.INSTANCE;
            Long nextEndTime = scheduleStore.findNextEndTime(context);
            // For example, at 10:00 with today's courses ending at 09:40, 11:35 and 15:00, the
            // trigger is 11:35. Once the last course has ended, findNextEndTime returns null and
            // the midnight fallback is used.
            long triggerAt = nextEndTime != null ? nextEndTime.longValue() : calendar.getTimeInMillis();
            // This is read before the new ID is stored, so it still names the alarm being
            // replaced.
            String previousAlarmId = widgetDiagnostics.pendingAlarmId(context);
            String alarmId = widgetDiagnostics.newRandomId();
            JSONObject registration = new JSONObject().put("alarmId", alarmId).put("scheduledAt", System.currentTimeMillis()).put("scheduledElapsed", SystemClock.elapsedRealtime()).put("triggerAt", triggerAt).put("reason", nextEndTime == null ? "next_day" : "course_end").put("source", source).put("status", "registration_started");
            Object bootCount = widgetDiagnostics.readBootCount(context);
            // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps bootCount
            // present as an explicit null.
            if (bootCount == null) {
                bootCount = JSONObject.NULL;
            }
            JSONObject registrationEntry = registration.put("bootCount", bootCount).put("timeZone", TimeZone.getDefault().getID()).put("method", "setAndAllowWhileIdle");
            widgetDiagnostics.updateState(context, state -> {
                state.startRegistration(registrationEntry);
                return Unit.INSTANCE;
            });
            try {
                PendingIntent pendingIntent = buildPendingIntent(context, alarmId, false);
                // With RTC_WAKEUP, triggerAt is wall-clock millis. setAndAllowWhileIdle may deliver
                // late under Doze.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } catch (Exception e) {
                // The lambda returns the updated entry, or null when no stored entry has this ID.
                WidgetDiagnostics.INSTANCE.updateState(context, state -> {
                    try {
                        JSONObject entry = state.findAlarm(alarmId);
                        if (entry != null) {
                            JSONObject failedEntry = entry.put("status", "registration_failed");
                            if (failedEntry != null) {
                                return failedEntry.put("errorType", e.getClass().getSimpleName());
                            }
                        }
                        return null;
                    } catch (Throwable th) {
                        throw sneakyThrow(th);
                    }
                });
                // This is a lookup only: it cancels the PendingIntent that may have been created
                // above, so no unarmed intent lingers for a failed ID.
                PendingIntent pendingIntent = buildPendingIntent(context, alarmId, true);
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                }
                WidgetLogStore.INSTANCE.appendLog(context, "alarm.schedule_failed", MapsKt.mapOf(TuplesKt.to("alarmId", alarmId), TuplesKt.to("source", source), TuplesKt.to("triggerAt", Long.valueOf(triggerAt)), TuplesKt.to("errorType", e.getClass().getSimpleName())), "error");
                throw e;
            }
            widgetDiagnostics.updateState(context, state -> {
                state.markRegistered(alarmId, System.currentTimeMillis());
                return Unit.INSTANCE;
            });
            // A PendingIntent is cancelled only when it still exists. The second call clears the
            // ID-less intent, which is what alarms without an alarmId extra match.
            if (previousAlarmId != null) {
                cancelAlarm(context, previousAlarmId);
            }
            cancelAlarm(context, null);
            // Reparsing the JSON builds a separate object, so setting the status to scheduled does
            // not alter registrationEntry.
            JSONObject scheduledEntry = new JSONObject(registrationEntry.toString()).put("status", "scheduled").put("replacedId", previousAlarmId == null ? JSONObject.NULL : previousAlarmId).put("stage", "api_returned_not_delivery_ack");
            WidgetDiagnostics.emit$default(widgetDiagnostics, context, "alarm.scheduled", scheduledEntry, null, 8, null);
        } catch (Throwable th) {
            // Checked JSONException from the put calls propagates unchanged instead of being
            // wrapped.
            throw sneakyThrow(th);
        }
    }

    /**
     * Both the pending-ID alarm and the ID-less one are cancelled. alarmId is logged as null when
     * nothing was pending.
     */
    public final synchronized void cancelScheduledAlarms(Context context, String source) {
        WidgetDiagnostics widgetDiagnostics = WidgetDiagnostics.INSTANCE;
        String previousAlarmId = widgetDiagnostics.pendingAlarmId(context);
        if (previousAlarmId != null) {
            cancelAlarm(context, previousAlarmId);
        }
        cancelAlarm(context, null);
        widgetDiagnostics.updateState(context, state -> {
            state.markCancelled(System.currentTimeMillis(), source);
            return Unit.INSTANCE;
        });
        WidgetLogStore.appendLog$default(WidgetLogStore.INSTANCE, context, "alarm.cancelled", MapsKt.mapOf(TuplesKt.to("alarmId", previousAlarmId), TuplesKt.to("source", source)), null, 8, null);
    }

    /**
     * Broadcasts without an alarmId extra are treated as "legacy". markReceived yields the stored
     * entry, or null when none matches, and an event is emitted only in the first case. The ID is
     * returned to the caller.
     */
    public final synchronized String handleAlarmIntent(Context context, Intent intent) {
        String stringExtra = intent.getStringExtra("alarmId");
        if (stringExtra == null) {
            stringExtra = "legacy";
        }
        WidgetDiagnostics widgetDiagnostics = WidgetDiagnostics.INSTANCE;
        String alarmId = stringExtra;
        JSONObject received = (JSONObject) widgetDiagnostics.updateState(context, state -> state.markReceived(alarmId, System.currentTimeMillis()));
        if (received != null) {
            WidgetDiagnostics.emit$default(widgetDiagnostics, context, "alarm.received", received, null, 8, null);
        }
        // "legacy" maps back to null so that the lookup matches the intent without a data URI. An
        // extra that literally equals "legacy" is handled the same way.
        cancelAlarm(context, Intrinsics.areEqual(stringExtra, "legacy") ? null : stringExtra);
        widgetDiagnostics.recordCheckpoint(context, "alarm_received:" + stringExtra);
        return stringExtra;
    }

    public final boolean isRefreshIntent(Intent intent) {
        return Intrinsics.areEqual(intent.getAction(), "com.caltanex.coursewidget.REFRESH");
    }

    /**
     * Every alarm uses request code 4101. PendingIntent matching ignores extras, so only the data
     * URI (for example refresh/abc for ID "abc") separates one alarm from another. With noCreate
     * set, the call returns null instead of creating an intent.
     */
    private final PendingIntent buildPendingIntent(Context context, String alarmId, boolean noCreate) {
        Intent intent = new Intent(context, CourseWidgetProvider.class).setAction("com.caltanex.coursewidget.REFRESH");
        if (alarmId != null) {
            intent.setData(Uri.parse("xiake-widget-alarm://refresh/" + alarmId));
            intent.putExtra("alarmId", alarmId);
        }
        return PendingIntent.getBroadcast(context, 4101, intent, (noCreate ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT) | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancelling the PendingIntent itself, not only the alarm, makes later no-create lookups such
     * as hasPendingAlarm return null.
     */
    private final void cancelAlarm(Context context, String alarmId) {
        PendingIntent pendingIntent = buildPendingIntent(context, alarmId, true);
        if (pendingIntent != null) {
            context.getSystemService(AlarmManager.class).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Reports whether a matching PendingIntent exists, without querying AlarmManager. A null id
     * checks the ID-less form.
     */
    public final boolean hasPendingAlarm(Context context, String id) {
        return buildPendingIntent(context, id, true) != null;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
