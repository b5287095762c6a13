/*
 * Persists the schedule snapshot as one JSON string under "schedule" in the private "courseWidget"
 * preferences and reads it back as today's occurrences sorted by start time. loadSchedule keeps
 * only occurrences whose startAt falls on the device's current local day. It returns an empty list
 * when nothing is stored or parsing fails, and logs either case. All timestamp parsing goes
 * through one shared UTC formatter. findNextEndTime gives AlarmScheduler its course-end trigger,
 * and isFinished tests one occurrence.
 */
package app.widget;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleStore {
    public static final ScheduleStore INSTANCE = new ScheduleStore();
    /**
     * Only strings ending in a literal Z with three millisecond digits parse. A numeric offset or
     * missing milliseconds makes parseDate return null.
     */
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private ScheduleStore() {
    }

    public final void saveSchedule(Context context, String snapshot) {
        // apply writes to disk asynchronously, but a later read in the same process sees the new
        // value at once.
        context.getSharedPreferences("courseWidget", Context.MODE_PRIVATE).edit().putString("schedule", snapshot).apply();
        WidgetLogStore widgetLogStore = WidgetLogStore.INSTANCE;
        // Only the UTF-8 byte size is logged, not the snapshot content.
        byte[] data = snapshot.getBytes(Charsets.UTF_8);
        WidgetLogStore.appendLog$default(widgetLogStore, context, "store.saved", MapsKt.mapOf(TuplesKt.to("bytes", Integer.valueOf(data.length))), null, 8, null);
    }

    public final void clearSchedule(Context context) {
        context.getSharedPreferences("courseWidget", Context.MODE_PRIVATE).edit().remove("schedule").apply();
    }

    public final List<CourseOccurrence> loadSchedule(Context context) {
        String string = context.getSharedPreferences("courseWidget", Context.MODE_PRIVATE).getString("schedule", null);
        if (string == null) {
            WidgetLogStore.appendLog$default(WidgetLogStore.INSTANCE, context, "store.missing", null, "warn", 4, null);
            return CollectionsKt.emptyList();
        }
        List result;
        Throwable failure = null;
        try {
            // A missing occurrences key or a non-object element throws, and the whole snapshot is
            // rejected rather than the single item.
            JSONArray array = new JSONObject(string).getJSONArray("occurrences");
            List occurrences = CollectionsKt.createListBuilder();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                String startAt = item.optString("startAt");
                // Only today's occurrences are kept
                if (isToday(startAt)) {
                    String courseName = item.optString("courseName");
                    String timeText = item.optString("timeText");
                    String teacher = item.optString("teacher");
                    String classroom = item.optString("classroom");
                    // The color falls back to #42BDC9 when the key is absent. Other missing keys
                    // become empty strings.
                    String color = item.optString("color", "#42BDC9");
                    String endAt = item.optString("endAt");
                    occurrences.add(new CourseOccurrence(courseName, timeText, teacher, classroom, color, startAt, endAt));
                }
            }
            // Plain string ordering is chronological here, because every kept startAt parsed with
            // the same fixed-width pattern.
            result = CollectionsKt.sortedWith(CollectionsKt.build(occurrences), new StartTimeComparator());
        } catch (Throwable th) {
            result = null;
            failure = th;
        }
        if (failure != null) {
            WidgetLogStore.INSTANCE.logError(context, "store.read_failed", failure);
        }
        return failure != null ? CollectionsKt.emptyList() : result;
    }

    /**
     * The value is parsed as UTC but compared in the local zone. In UTC+8, for example, 20:30Z on
     * the previous UTC day is 04:30 locally today and counts as today.
     */
    private final boolean isToday(String value) {
        Date date = parseDate(value);
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        Calendar courseDay = Calendar.getInstance();
        courseDay.setTime(date);
        return calendar.get(Calendar.ERA) == courseDay.get(Calendar.ERA) && calendar.get(Calendar.YEAR) == courseDay.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == courseDay.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * SimpleDateFormat keeps mutable parse state, so the shared formatter is used only under this
     * lock. Any failure, including null input, yields null.
     */
    private final synchronized Date parseDate(String value) {
        try {
            return utcFormat.parse(value);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Only today's loaded occurrences are considered. Unparseable end times are dropped, and the
     * method returns the earliest end strictly after now, or null.
     */
    public final Long findNextEndTime(Context context) {
        long now = System.currentTimeMillis();
        List scheduleSnapshot = loadSchedule(context);
        ArrayList arrayList = new ArrayList();
        Iterator it = scheduleSnapshot.iterator();
        while (it.hasNext()) {
            Date date = INSTANCE.parseDate(((CourseOccurrence) it.next()).getEndAt());
            Long endTime = date != null ? Long.valueOf(date.getTime()) : null;
            if (endTime != null) {
                arrayList.add(endTime);
            }
        }
        List<Long> upcoming = new ArrayList<>();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            long endTime = ((Number) it2.next()).longValue();
            if (endTime > now) {
                upcoming.add(Long.valueOf(endTime));
            }
        }
        return CollectionsKt.minOrNull(upcoming);
    }

    public final boolean isFinished(CourseOccurrence course) {
        Date date = parseDate(course.getEndAt());
        // An unparseable endAt becomes Long.MAX_VALUE, so that course never counts as finished. An
        // end equal to now counts as finished.
        return (date != null ? date.getTime() : Long.MAX_VALUE) <= System.currentTimeMillis();
    }
}
