/*
 * Keeps an append-only JSON Lines log in the app's files directory, rotating between a current and
 * a previous file so the pair stays around twice maxBytes. appendLog wraps each event with a
 * timestamp, level, pid and uptime and appends it on its own line. readRecentLogs returns the
 * newest tail within a byte budget. exportSnapshot concatenates both files and a diagnostics
 * report into one cache file, and clearLogs deletes all three. All file-touching methods are
 * synchronized on the singleton, so appends, rotation and reads do not interleave within the
 * process.
 */
package app.widget;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class WidgetLogStore {
    /**
     * 4 MiB. It caps a single record and is also the size at which the current file is rotated.
     */
    private static final long maxBytes = 4194304;
    public static final WidgetLogStore INSTANCE = new WidgetLogStore();
    /**
     * 256 KiB. This budget is shared by both files in readRecentLogs.
     */
    private static final int maxExportBytes = 262144;

    private WidgetLogStore() {
    }

    private final File logDirectory(Context context) {
        return new File(context.getFilesDir(), "diagnostics/course-widget");
    }

    /**
     * Bit 4 marks details as omitted and bit 8 marks level as omitted. They default to an empty
     * map and "info".
     */
    public static void appendLog$default(WidgetLogStore store, Context context, String event, Map details, String level, int mask, Object marker) {
        if ((mask & 4) != 0) {
            details = MapsKt.emptyMap();
        }
        if ((mask & 8) != 0) {
            level = "info";
        }
        store.appendLog(context, event, details, level);
    }

    public final void appendLog(Context context, String event) {
        // Mask 12 is 4|8, so both details and level take their defaults.
        appendLog$default(this, context, event, null, null, 12, null);
    }

    public final void appendLog(Context context, String event, Map details) {
        // Mask 8 defaults only the level.
        appendLog$default(this, context, event, details, null, 8, null);
    }

    public final synchronized void appendLog(Context context, final String event, final Map details, String level) {
        final JSONObject record;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(details, "details");
        Intrinsics.checkNotNullParameter(level, "level");
        Throwable failure = null;
        try {
            // pid and uptimeMs come after the caller's details in the map, so they overwrite
            // caller keys with the same names.
            record = new JSONObject().put("timestamp", System.currentTimeMillis()).put("source", "android").put("level", level).put("event", event).put("details", new JSONObject(MapsKt.plus(details, MapsKt.mapOf(TuplesKt.to("pid", Integer.valueOf(android.os.Process.myPid())), TuplesKt.to("uptimeMs", Long.valueOf(SystemClock.elapsedRealtime()))))));
            byte[] bytes = (record + "\n").getBytes(Charsets.UTF_8);
            // A record larger than the whole file cap is dropped silently, with no logcat entry.
            if (bytes.length > maxBytes) {
                return;
            }
            File fileLogDirectory = logDirectory(context);
            if (!fileLogDirectory.isDirectory() && !fileLogDirectory.mkdirs()) {
                throw new IOException("Cannot create log directory");
            }
            File file = new File(fileLogDirectory, "native.jsonl");
            // The +1 reserves room for a separator newline. For example, a file of 4,194,100 bytes
            // plus a 300-byte record gives 4,194,401, which is over 4,194,304 and triggers
            // rotation. File.length() is 0 for a missing file.
            if (file.length() + bytes.length + 1 > maxBytes) {
                File previousFile = new File(fileLogDirectory, "native.previous.jsonl");
                // Only one previous generation is kept. It is deleted before the rename, because
                // renameTo may fail if the target exists.
                if (previousFile.exists() && !previousFile.delete()) {
                    throw new IOException("Cannot rotate previous log");
                }
                if (!file.renameTo(previousFile)) {
                    throw new IOException("Cannot rotate current log");
                }
            }
            // The "rw" mode creates the file if missing. The pointer starts at 0, so writing at
            // the end depends on the seek and read below.
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                long length = randomAccessFile.length();
                if (length > 0) {
                    // Make sure the new record starts on its own line.
                    randomAccessFile.seek(length - 1);
                    // The read leaves the pointer at end of file, so the optional newline and the
                    // record that follows are appended rather than overwriting.
                    if (randomAccessFile.read() != '\n') {
                        randomAccessFile.write('\n');
                    }
                }
                randomAccessFile.write(bytes);
            }
            // Records reach logcat only after they were written to the file.
            Log.i("CourseWidget", record.toString());
        } catch (Throwable th) {
            failure = th;
        }
        // Any failure, including I/O or JSON errors, is reported only as a logcat warning. Callers
        // never see an exception from appendLog.
        if (failure != null) {
            Log.w("CourseWidget", "Cannot persist widget log", failure);
        }
    }

    /**
     * Reads the current file first so the newest lines get the budget first, then reverses the
     * list to return older text before newer.
     */
    public final synchronized String readRecentLogs(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            List<String> names = CollectionsKt.listOf("native.jsonl", "native.previous.jsonl");
            int remaining = maxExportBytes;
            List<String> texts = new ArrayList<>(names.size());
            for (String name : names) {
                File file = new File(INSTANCE.logDirectory(context), name);
                // A missing file or an exhausted budget contributes "", which still adds a
                // separator when joined.
                if (!file.exists() || remaining <= 0) {
                    texts.add("");
                } else {
                    String text;
                    try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                        // The value is at most remaining, at most 262,144, so the int cast cannot
                        // overflow. For example, a 300,000-byte current file yields its last
                        // 262,144 bytes and leaves nothing for the previous file.
                        int length = (int) Math.min(randomAccessFile.length(), remaining);
                        long offset = randomAccessFile.length() - length;
                        byte[] buffer = new byte[length];
                        randomAccessFile.seek(offset);
                        randomAccessFile.readFully(buffer);
                        remaining -= length;
                        // When the read starts mid-file, skip the partial first line.
                        int start;
                        if (offset > 0) {
                            start = ArraysKt.indexOf(buffer, (byte) '\n');
                            if (start < 0) {
                                // A tail with no newline at all is one partial line, so the whole
                                // chunk is dropped.
                                start = length;
                            } else {
                                start++;
                            }
                        } else {
                            start = 0;
                        }
                        // Starting right after a newline means decoding never begins in the middle
                        // of a multi-byte UTF-8 character.
                        text = new String(buffer, start, length - start, Charsets.UTF_8);
                    }
                    texts.add(text);
                }
            }
            return TextUtils.join("\n", CollectionsKt.reversed(texts));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * FileOutputStream truncates, so each call replaces the previous snapshot. Whole log files are
     * copied here, with no maxExportBytes cap.
     */
    public final synchronized String exportSnapshot(Context context, String diagnostics) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(diagnostics, "diagnostics");
            File file = new File(context.getCacheDir(), "widget-log-exports/native-snapshot.jsonl");
            File parentFile = file.getParentFile();
            if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                throw new IOException("Cannot create export directory");
            }
            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), ConstantsKt.DEFAULT_BUFFER_SIZE)) {
                for (String name : CollectionsKt.listOf("native.previous.jsonl", "native.jsonl")) {
                    File logFile = new File(INSTANCE.logDirectory(context), name);
                    if (logFile.exists()) {
                        try (FileInputStream fileInputStream = new FileInputStream(logFile)) {
                            ByteStreamsKt.copyTo(fileInputStream, bufferedOutputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        }
                    }
                    // A newline follows each log section even when the file is missing, keeping
                    // sections separated.
                    bufferedOutputStream.write('\n');
                }
                bufferedOutputStream.write(diagnostics.getBytes(Charsets.UTF_8));
                bufferedOutputStream.write('\n');
            }
            // Returns a file-scheme URI string for the cache file.
            return Uri.fromFile(file).toString();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Deletion stops at the first file that cannot be deleted, leaving the later ones in place.
     * The log directory itself stays.
     */
    public final synchronized void clearLogs(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            for (String name : CollectionsKt.listOf("native.previous.jsonl", "native.jsonl")) {
                File file = new File(INSTANCE.logDirectory(context), name);
                if (file.exists() && !file.delete()) {
                    throw new IOException("Cannot delete widget log");
                }
            }
            File exportFile = new File(context.getCacheDir(), "widget-log-exports/native-snapshot.jsonl");
            if (exportFile.exists() && !exportFile.delete()) {
                throw new IOException("Cannot delete native export");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void logError(Context context, String event, Throwable error) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(error, "error");
        // Only the exception's class name is recorded, not its message or stack trace. Locking
        // comes from the synchronized appendLog.
        appendLog(context, event, MapsKt.mapOf(TuplesKt.to("errorType", error.getClass().getSimpleName())), "error");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the thrown object is the caller's original exception.
        throw (T) thrown;
    }
}
