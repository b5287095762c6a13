/*
 * Keeps alarm-diagnostics state as a JSON string in private shared preferences and turns it into
 * log records and an exportable report. The two places that write the state, updateState and
 * retainPendingId, both load it, change it and commit it while holding the singleton's lock.
 * recordCheckpoint uses updateState to build a checkpoint from the state, the pending alarm and a
 * device snapshot from describeEnvironment, then hands it to WidgetLogStore. exportDiagnostics
 * renders one header line plus one JSON line per saved record. Each environment probe runs on its
 * own, so one failing platform call still leaves the other values in the snapshot.
 */
package app.widget;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.caltanex.coursewidget.CourseWidgetProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose synchronized methods lock on INSTANCE, which retainPendingId also locks
 * explicitly, so every load and store of the state in this class is serialized within the process.
 */
public final class WidgetDiagnostics {
    public static final WidgetDiagnostics INSTANCE = new WidgetDiagnostics();

    private WidgetDiagnostics() {
    }

    private final SharedPreferences statePrefs(Context context) {
        return context.getSharedPreferences("courseWidgetDiagnostics", Context.MODE_PRIVATE);
    }

    /**
     * A missing key falls back to "{}", so a fresh install starts from an empty state object.
     * Stored text that does not parse throws JSONException to the caller.
     */
    private final AlarmEvents loadState(Context context) throws JSONException {
        String raw = statePrefs(context).getString("state", "{}");
        if (raw == null) raw = "{}";
        return new AlarmEvents(new JSONObject(raw));
    }

    public final String newRandomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Bit 8 of the mask marks the fourth argument (level) as omitted, and "info" replaces it. The
     * other bits and the marker are ignored.
     */
    public static void emit$default(WidgetDiagnostics diagnostics, Context context, String name, JSONObject record, String level, int mask, Object marker) {
        if ((mask & 8) != 0) {
            level = "info";
        }
        diagnostics.emit(context, name, record, level);
    }

    /**
     * Flattens a JSON record into a map so that WidgetLogStore can nest it under "details".
     */
    public final void emit(Context context, String name, JSONObject record, String level) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(record, "record");
        Intrinsics.checkNotNullParameter(level, "level");
        Iterator<String> keys = record.keys();
        // LinkedHashMap keeps the record's key iteration order in the logged details.
        Map linked = new LinkedHashMap();
        while (keys.hasNext()) {
            String key = keys.next();
            Object opt = record.opt(key);
            // JSONObject.NULL is turned into a Java null, so keys whose value is JSON null still
            // reach the log as explicit nulls.
            Object typed = Intrinsics.areEqual(opt, JSONObject.NULL) ? null : opt;
            linked.put(key, typed);
        }
        // The added pair wins over any "diagnosticsSchema" already in the record. For example,
        // {"a":1} is logged with details {"a":1,"diagnosticsSchema":3}, and appendLog also adds
        // pid and uptimeMs.
        WidgetLogStore.INSTANCE.appendLog(context, name, MapsKt.plus(linked, TuplesKt.to("diagnosticsSchema", 3)), level);
    }

    /**
     * The global boot_count setting throws SettingNotFoundException when it is absent. That
     * failure, like any other, yields null rather than an exception.
     */
    public final Integer readBootCount(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            return Integer.valueOf(Settings.Global.getInt(context.getContentResolver(), "boot_count"));
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Stores one probe's result under key. A probe that fails cannot abort the surrounding
     * snapshot.
     */
    private final void putSnapshotValue(JSONObject target, String key, Function0<Object> read) throws JSONException {
        try {
            Object value = read.invoke();
            // JSONObject.put with null removes the key, so null is mapped to JSONObject.NULL to
            // keep the key present with a JSON null.
            if (value == null) {
                value = JSONObject.NULL;
            }
            target.put(key, value);
        } catch (Throwable th) {
            // A failed probe leaves out key and writes key+"Error" instead. For example, a null
            // PowerManager makes the powerSave probe throw NullPointerException, which stores
            // "powerSaveError":"NullPointerException".
            target.put(key + "Error", th.getClass().getSimpleName());
        }
    }

    /**
     * Builds a device and app snapshot. sdk, manufacturer, model, osBuild, timeZone and bootCount
     * are always present. The probed values appear either under their own key or under
     * key+"Error".
     */
    public final JSONObject describeEnvironment(Context context) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        JSONObject base = new JSONObject().put("sdk", Build.VERSION.SDK_INT).put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("osBuild", Build.VERSION.INCREMENTAL).put("timeZone", TimeZone.getDefault().getID());
        Integer bootCount = readBootCount(context);
        // An unreadable boot count is stored as JSON null rather than dropping the key.
        JSONObject target = base.put("bootCount", bootCount != null ? (Object) bootCount : JSONObject.NULL);
        // getSystemService can return null. Each PowerManager probe would then fail inside its own
        // putSnapshotValue, not here.
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        putSnapshotValue(target, "powerSave", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.powerSaveMode(powerManager);
            }
        });
        putSnapshotValue(target, "deviceIdle", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.deviceIdleMode(powerManager);
            }
        });
        putSnapshotValue(target, "interactive", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.interactive(powerManager);
            }
        });
        putSnapshotValue(target, "batteryOptimizationsIgnored", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.batteryOptimizationsIgnored(powerManager, context);
            }
        });
        putSnapshotValue(target, "userUnlocked", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.userUnlocked(context);
            }
        });
        // isBackgroundRestricted and getAppStandbyBucket exist from API 28, so on older devices
        // both keys are absent rather than recorded as errors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            putSnapshotValue(target, "backgroundRestricted", new Function0<Object>() {
                @Override
                public final Object invoke() {
                    return WidgetDiagnostics.backgroundRestricted(context);
                }
            });
            putSnapshotValue(target, "standbyBucket", new Function0<Object>() {
                @Override
                public final Object invoke() {
                    return WidgetDiagnostics.standbyBucket(context);
                }
            });
        }
        putSnapshotValue(target, "launcher", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.launcherPackage(context);
            }
        });
        putSnapshotValue(target, "activeWidgetIds", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.activeWidgetIds(context);
            }
        });
        putSnapshotValue(target, "appLastUpdatedAt", new Function0<Object>() {
            @Override
            public final Object invoke() {
                return WidgetDiagnostics.appLastUpdatedAt(context);
            }
        });
        // getHistoricalProcessExitReasons exists from API 30, so older devices get no
        // recentProcessExits key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            putSnapshotValue(target, "recentProcessExits", new Function0<Object>() {
                @Override
                public final Object invoke() {
                    return WidgetDiagnostics.recentProcessExits(context);
                }
            });
        }
        return target;
    }

    /**
     * Runs inside updateState, so it sees the freshly loaded state. The record it adds is saved by
     * the commit that follows.
     */
    private final JSONObject buildCheckpointRecord(long updatedAt, Context context, String source, AlarmEvents state) {
        try {
            Intrinsics.checkNotNullParameter(state, "state");
            JSONObject record = state.buildRecord(updatedAt, SystemClock.elapsedRealtime(), INSTANCE.readBootCount(context));
            record.put("source", source);
            JSONObject pending = state.pendingRecord();
            boolean pendingTokenExists = false;
            if (pending != null) {
                AlarmScheduler alarmScheduler = AlarmScheduler.INSTANCE;
                // optString returns "" when the pending record has no alarmId, and that empty id
                // is what gets checked.
                pendingTokenExists = alarmScheduler.hasPendingAlarm(context, pending.optString("alarmId"));
            }
            record.put("pendingIntentTokenExists", pendingTokenExists);
            // Always false. It is written out explicitly so readers of the record do not infer
            // anything about the alarm queue.
            record.put("alarmQueueInspectable", false);
            record.put("environment", describeEnvironment(context));
            // Adding the record to the state is what makes updateState persist it. The same object
            // is also returned for emitting.
            state.addRecord(record);
            return record;
        } catch (Throwable th) {
            // Checked JSON errors are rethrown unchecked, so updateState's catch logs
            // diagnostics.state_failed and skips the commit.
            throw sneakyThrow(th);
        }
    }

    /**
     * Load, mutate, commit cycle under the singleton lock. The operation may change the passed
     * state in place, and its return value is passed back only after the commit succeeds.
     */
    public final synchronized Object updateState(Context context, final Function1<? super AlarmEvents, ?> operation) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(operation, "operation");
        try {
            AlarmEvents state = loadState(context);
            final Object value = operation.invoke(state);
            // commit() writes synchronously and returns false on failure. That failure becomes an
            // exception, so a lost write is never reported as success.
            if (!statePrefs(context).edit().putString("state", state.toJson().toString()).commit()) {
                throw new IllegalStateException("Check failed.");
            }
            return value;
        } catch (Throwable th) {
            // Any failure is only logged, and null is returned. Callers therefore cannot tell a
            // failed update from an operation that returned null.
            WidgetLogStore.INSTANCE.logError(context, "diagnostics.state_failed", th);
            return null;
        }
    }

    public final void recordCheckpoint(final Context context, final String source) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(source, "source");
        try {
            // The wall-clock time is taken before the lock is acquired and becomes the
            // checkpoint's updatedAt.
            final long currentTimeMillis = System.currentTimeMillis();
            final JSONObject checkpoint = (JSONObject) updateState(context, new Function1() {
                @Override
                public final Object invoke(Object obj) {
                    return WidgetDiagnostics.this.buildCheckpointRecord(currentTimeMillis, context, source, (AlarmEvents) obj);
                }
            });
            // null means updateState already logged diagnostics.state_failed, so nothing is
            // emitted.
            if (checkpoint != null) {
                // optLong gives 0 when overdueMs is absent. For example, overdueMs 1500 logs at
                // "warn", while a missing value or 0 logs at "info".
                emit(context, "diagnostics.checkpoint", checkpoint, checkpoint.optLong("overdueMs") > 0 ? "warn" : "info");
            }
        } catch (Throwable th) {
            WidgetLogStore.INSTANCE.logError(context, "diagnostics.checkpoint_failed", th);
        }
    }

    /**
     * Rewrites the stored state so that it keeps only the current pending record, dropping
     * everything else.
     */
    public final void retainPendingId(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            // Holds the AlarmScheduler lock around the whole rewrite, excluding scheduler code
            // synchronized on that object as well as this class's synchronized methods. The lock
            // order is scheduler first, diagnostics second.
            synchronized (AlarmScheduler.INSTANCE) {
                WidgetDiagnostics widgetDiagnostics = INSTANCE;
                synchronized (widgetDiagnostics) {
                    AlarmEvents state = widgetDiagnostics.loadState(context);
                    // A fresh, empty state is filled only from the pending record, so all other
                    // saved records are discarded.
                    AlarmEvents alarmEvents = new AlarmEvents(new JSONObject());
                    JSONObject pending = state.pendingRecord();
                    if (pending != null) {
                        // The toString/parse round trip gives the new state its own copy rather
                        // than a reference into the old state.
                        alarmEvents.restore(new JSONObject(pending.toString()));
                        // The alarm id is put into the object returned by toJson() before that
                        // object is serialized and committed below.
                        alarmEvents.toJson().put("pendingId", pending.optString("alarmId"));
                    }
                    if (!widgetDiagnostics.statePrefs(context).edit().putString("state", alarmEvents.toJson().toString()).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                }
            }
        } catch (Throwable th) {
            // Unlike updateState, failures here are not logged. They propagate to the caller
            // unchecked.
            throw sneakyThrow(th);
        }
    }

    /**
     * Produces newline-separated JSON lines: a header with the schema, pendingId and a live
     * environment snapshot, then one line per saved record.
     */
    public final synchronized String exportDiagnostics(Context context) {
        String message;
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            final AlarmEvents state = loadState(context);
            final long currentTimeMillis = System.currentTimeMillis();
            JSONObject header = new JSONObject().put("timestamp", currentTimeMillis).put("source", "android").put("level", "info").put("event", "diagnostics.export");
            JSONObject summary = new JSONObject().put("diagnosticsSchema", 3).put("hostDisplayInspectable", false);
            JSONObject stateJson = state.toJson();
            // A state without pendingId reports JSON null so the key is always present in the
            // header.
            Object opt = stateJson.opt("pendingId");
            if (opt == null) {
                opt = JSONObject.NULL;
            }
            List headerLines = CollectionsKt.listOf(header.put("details", summary.put("pendingId", opt).put("environment", INSTANCE.describeEnvironment(context))).toString());
            // The order of this array fixes the order of the exported sections: alarms, updates,
            // incidents, then checkpoints.
            String[] kinds = {"alarms", "updates", "incidents", "checkpoints"};
            ArrayList savedLines = new ArrayList();
            for (String kind : kinds) {
                List<JSONObject> records = state.getList(kind);
                List<String> savedRecords = new ArrayList<>(records.size());
                for (JSONObject saved : records) {
                    // The timestamp falls back from observedAt to scheduledAt to renderedAt to
                    // now. For example, a record holding only scheduledAt 1000 is exported with
                    // timestamp 1000. The details copy gets diagnosticsSchema without altering the
                    // stored record.
                    savedRecords.add(new JSONObject().put("timestamp", saved.optLong("observedAt", saved.optLong("scheduledAt", saved.optLong("renderedAt", currentTimeMillis)))).put("source", "android").put("level", "info").put("event", "diagnostics.saved_" + kind).put("details", new JSONObject(saved.toString()).put("diagnosticsSchema", 3)).toString());
                }
                savedLines.addAll(savedRecords);
            }
            // Lines are joined with "\n", with no trailing newline.
            message = TextUtils.join("\n", CollectionsKt.plus(headerLines, savedLines));
        } catch (Throwable th) {
            WidgetLogStore.INSTANCE.logError(context, "diagnostics.export_failed", th);
            try {
                // On failure the export is a single error-level line carrying only the exception
                // class name. A JSON error while building that line propagates unchecked.
                message = new JSONObject().put("timestamp", System.currentTimeMillis()).put("source", "android").put("level", "error").put("event", "diagnostics.export_failed").put("details", new JSONObject().put("diagnosticsSchema", 3).put("errorType", th.getClass().getSimpleName())).toString();
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
        return message;
    }

    /**
     * Returns null when no pending record exists or the state cannot be read. It returns "" when
     * the pending record lacks alarmId.
     */
    public final synchronized String pendingAlarmId(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            JSONObject pending = loadState(context).pendingRecord();
            return pending != null ? pending.optString("alarmId") : null;
        } catch (Throwable th) {
            return null;
        }
    }

    private static final Object powerSaveMode(PowerManager powerManager) {
        return Boolean.valueOf(powerManager.isPowerSaveMode());
    }

    private static final Object deviceIdleMode(PowerManager powerManager) {
        return Boolean.valueOf(powerManager.isDeviceIdleMode());
    }

    private static final Object interactive(PowerManager powerManager) {
        return Boolean.valueOf(powerManager.isInteractive());
    }

    /**
     * True when this package is exempt from the platform's battery optimizations.
     */
    private static final Object batteryOptimizationsIgnored(PowerManager powerManager, Context context) {
        return Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    private static final Object userUnlocked(Context context) {
        return Boolean.valueOf(context.getSystemService(UserManager.class).isUserUnlocked());
    }

    private static final Object backgroundRestricted(Context context) {
        return Boolean.valueOf(context.getSystemService(ActivityManager.class).isBackgroundRestricted());
    }

    private static final Object standbyBucket(Context context) {
        // The standby bucket is stored as the raw integer the platform returns.
        return Integer.valueOf(context.getSystemService(UsageStatsManager.class).getAppStandbyBucket());
    }

    private static final Object launcherPackage(Context context) {
        // null is returned when no home activity resolves.
        ResolveInfo resolveActivity = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveActivity == null || resolveActivity.activityInfo == null) {
            return null;
        }
        // A null result becomes JSON null under "launcher" through putSnapshotValue.
        return resolveActivity.activityInfo.packageName;
    }

    private static final Object activeWidgetIds(Context context) {
        // Ids of every placed widget bound to CourseWidgetProvider in this app. The array is empty
        // when none are placed.
        return new JSONArray(ArraysKt.toList(context.getSystemService(AppWidgetManager.class).getAppWidgetIds(new ComponentName(context, CourseWidgetProvider.class))));
    }

    private static final Object appLastUpdatedAt(Context context) {
        try {
            return Long.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (Throwable th) {
            // NameNotFoundException is checked, so it is rethrown unchecked and putSnapshotValue
            // records appLastUpdatedAtError.
            throw sneakyThrow(th);
        }
    }

    private static final Object recentProcessExits(Context context) {
        try {
            JSONArray exits = new JSONArray();
            // pid 0 asks for exits of any process of this package, capped at the 5 most recent.
            // The reason and importance codes are kept as raw integers.
            for (ApplicationExitInfo applicationExitInfo : context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(context.getPackageName(), 0, 5)) {
                exits.put(new JSONObject().put("at", applicationExitInfo.getTimestamp()).put("reason", applicationExitInfo.getReason()).put("status", applicationExitInfo.getStatus()).put("importance", applicationExitInfo.getImportance()));
            }
            return exits;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(th)" to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
