/*
 * Keeps the widget's diagnostics state as one JSON object and edits it in place. Alarm entries
 * move from registration to scheduled, received or cancelled, update entries gain stages, and
 * checkpoints are recorded, with overdue ones also filed as incidents. Lookups scan an array from
 * its end, so when ids repeat the newest entry wins. pendingId ties the top-level object to one
 * alarm entry: markRegistered sets it, and markCancelled, or markReceived for that same id, clears
 * it. append caps each array, so old entries fall out and later lookups for their ids return null.
 */
package app.widget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diagnostics state that WidgetDiagnostics saves under "state": arrays "alarms", "updates",
 * "incidents" and "checkpoints", and "pendingId", the alarm that is registered and neither received
 * nor cancelled. Every change works on the live object, which is saved whole afterwards.
 */
public final class AlarmEvents {
    /**
     * The whole state is rewritten on every change, so each array keeps only its newest entries.
     */
    private static final int maxEntries = 50;
    /**
     * The constructor keeps the caller's object and toJson hands back that same one, so every edit
     * made here lands in whatever the caller later saves.
     */
    private final JSONObject json;

    public AlarmEvents(JSONObject json) {
        this.json = json;
    }

    public final JSONObject toJson() {
        return this.json;
    }

    /**
     * The live entries of one array; changing one changes the state.
     */
    public final List<JSONObject> getList(String kind) {
        List<JSONObject> entries = new ArrayList<>();
        // A missing key, or a value that is not an array, gives null here and so an empty list;
        // array items that are not objects are skipped.
        JSONArray array = this.json.optJSONArray(kind);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Adds at the end, then drops from index 0 until at most maxEntries remain, so each array
     * stays oldest first; adding a 51st entry to 50 removes the oldest. A missing or non-array
     * value under kind is replaced by a new array.
     */
    private void append(String kind, JSONObject entry) {
        JSONArray array = this.json.optJSONArray(kind);
        if (array == null) {
            array = new JSONArray();
            put(this.json, kind, array);
        }
        array.put(entry);
        while (array.length() > maxEntries) {
            array.remove(0);
        }
    }

    /**
     * Walks the list from its end, so among entries sharing the value the one added last is
     * returned. optString never gives null, so a null value matches nothing and the result is
     * null.
     */
    private JSONObject newest(String kind, String key, String value) {
        List<JSONObject> entries = getList(kind);
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).optString(key).equals(value)) {
                return entries.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the very object it stored, so the caller can keep editing the saved entry.
     */
    public final JSONObject add(JSONObject update) {
        append("updates", update);
        return update;
    }

    /**
     * Stamps the newest update carrying this revision; when none is left, for example after the
     * cap dropped it, nothing changes and null is returned.
     */
    public final JSONObject recordStage(String revision, String stage, long at) {
        JSONObject update = newest("updates", "revision", revision);
        if (update != null) {
            put(update, "stage", stage);
            put(update, "stageAt", at);
        }
        return update;
    }

    public final JSONObject recordStage(String revision, String stage, long at, String errorType) {
        JSONObject update = recordStage(revision, stage, at);
        // put returns the update itself, so the result is the stamped update, or null when no
        // update had this revision and no errorType was written.
        return update != null ? put(update, "errorType", errorType) : null;
    }

    public final void startRegistration(JSONObject entry) {
        append("alarms", entry);
    }

    public final JSONObject findAlarm(String id) {
        return newest("alarms", "alarmId", id);
    }

    public final void markRegistered(String id, long at) {
        JSONObject entry = findAlarm(id);
        if (entry != null) {
            put(entry, "status", "scheduled");
            put(entry, "registeredAt", at);
        }
        // pendingId is set even when no entry for the id exists; pendingRecord then returns null
        // for it.
        put(this.json, "pendingId", id);
    }

    /**
     * An id with no entry, such as "legacy", gets a new one. lateMs is how long after its trigger
     * time the alarm came.
     */
    public final JSONObject markReceived(String id, long at) {
        JSONObject entry = findAlarm(id);
        if (entry == null) {
            entry = put(new JSONObject(), "alarmId", id);
            append("alarms", entry);
        }
        put(entry, "status", "received");
        put(entry, "receivedAt", at);
        // lateMs needs triggerAt, so an entry made just above never gets one. For example,
        // triggerAt 1000 and at 1250 give 250, and an early arrival gives a negative value.
        if (entry.has("triggerAt")) {
            put(entry, "lateMs", at - entry.optLong("triggerAt"));
        }
        // Only a receipt for the pending id clears pendingId; a receipt for an older id leaves the
        // current pending alarm in place. With pendingId absent, optString returns the null
        // fallback, and equals(null) is false.
        if (id.equals(this.json.optString("pendingId", null))) {
            this.json.remove("pendingId");
        }
        return entry;
    }

    public final void markCancelled(long at, String source) {
        JSONObject pending = pendingRecord();
        if (pending != null) {
            put(pending, "status", "cancelled");
            put(pending, "cancelledAt", at);
            put(pending, "cancelSource", source);
        }
        // pendingId is removed even when it pointed at no entry, so nothing is pending after this
        // call.
        this.json.remove("pendingId");
    }

    /**
     * Null when no id is pending, or when the pending entry has been dropped from the capped
     * alarms array.
     */
    public final JSONObject pendingRecord() {
        String pendingId = this.json.optString("pendingId", null);
        return pendingId == null ? null : findAlarm(pendingId);
    }

    public final void restore(JSONObject entry) {
        append("alarms", entry);
    }

    /**
     * overdueMs is set only when the pending alarm's trigger time has passed.
     */
    public final JSONObject buildRecord(long observedAt, long elapsedRealtime, Integer bootCount) {
        // opt keeps the stored pendingId value as it is; a missing one is written as JSON null
        // below, so the key is present in every record.
        Object pendingId = this.json.opt("pendingId");
        JSONObject record = new JSONObject();
        put(record, "observedAt", observedAt);
        put(record, "elapsedRealtime", elapsedRealtime);
        // JSON null keeps the bootCount key when no count is given, since org.json's put with a
        // Java null removes the key instead.
        put(record, "bootCount", bootCount != null ? (Object) bootCount : JSONObject.NULL);
        put(record, "pendingId", pendingId != null ? pendingId : JSONObject.NULL);
        JSONObject pending = pendingRecord();
        // For example, triggerAt 1000 and observedAt 4000 give overdueMs 3000. A trigger time
        // equal to or after observedAt, or a pending entry without triggerAt, leaves the key out.
        if (pending != null && pending.has("triggerAt") && pending.optLong("triggerAt") < observedAt) {
            put(record, "overdueMs", observedAt - pending.optLong("triggerAt"));
        }
        return record;
    }

    public final void addRecord(JSONObject record) {
        append("checkpoints", record);
        // The same object goes into both arrays, so an overdue checkpoint also appears among the
        // incidents, and an edit to it shows in both.
        if (record.has("overdueMs")) {
            append("incidents", record);
        }
    }

    /**
     * org.json's put declares the checked JSONException; this wrapper rethrows it unchecked, so no
     * caller needs try or throws, and it returns target so calls can chain as in markReceived.
     */
    private static JSONObject put(JSONObject target, String key, Object value) {
        try {
            return target.put(key, value);
        } catch (JSONException e) {
            // sneakyThrow throws e itself and never returns; the outer throw only tells the
            // compiler that this path ends.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
