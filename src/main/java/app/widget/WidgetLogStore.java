package app.widget;

import J8.q_2;
import J8.r_2;
import J8.v_2;

import K8.P_2;
import K8.n_2;
import K8.u_2;

import U8.b_2;
import U8.c_2;

import Y8.o_2;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import sa.d_2;

/**
 * Process-wide singleton writing JSON-lines logs to two files under the app's files directory; all
 * file access is synchronized on it.
 */
public final class WidgetLogStore {
    /**
     * 4 MiB limit per log file; with one rotated file at most about 8 MiB are kept on disk.
     */
    private static final long maxBytes = 4194304;
    public static final WidgetLogStore INSTANCE = new WidgetLogStore();
    /**
     * At most 256 KiB of log text is returned by readRecentLogs.
     */
    private static final int maxExportBytes = 262144;

    private WidgetLogStore() {
    }

    private final File logDirectory(Context context) {
        return new File(context.getFilesDir(), "diagnostics/course-widget");
    }

    /**
     * Bit 4 of mask means details were not given and an empty map is used; bit 8 means level was
     * not given and "info" is used.
     */
    public static void appendLog$default(WidgetLogStore store, Context context, String event, Map details, String level, int mask, Object marker) {
        if ((mask & 4) != 0) {
            details = P_2.i();
        }
        if ((mask & 8) != 0) {
            level = "info";
        }
        store.appendLog(context, event, details, level);
    }

    public final void appendLog(Context context, String event) {
        appendLog$default(this, context, event, null, null, 12, null);
    }

    public final void appendLog(Context context, String event, Map details) {
        appendLog$default(this, context, event, details, null, 8, null);
    }

    public final synchronized void appendLog(Context context, final String event, final Map details, String level) {
        final JSONObject record;
        o_2.g(context, "context");
        o_2.g(event, "event");
        o_2.g(details, "details");
        o_2.g(level, "level");
        Object createFailure;
        try {
            q_2.a_2 companion = q_2.p;
            // The details also carry pid and uptimeMs so lines from different processes and boots
            // can be told apart.
            record = new JSONObject().put("timestamp", System.currentTimeMillis()).put("source", "android").put("level", level).put("event", event).put("details", new JSONObject(P_2.o(details, P_2.l(v_2.a("pid", Integer.valueOf(android.os.Process.myPid())), v_2.a("uptimeMs", Long.valueOf(SystemClock.elapsedRealtime()))))));
            byte[] bytes = (record + "\n").getBytes(d_2.b);
            o_2.f(bytes, "getBytes(...)");
            // A single record larger than the file limit is dropped without writing anything, not
            // even to logcat.
            if (bytes.length > maxBytes) {
                return;
            }
            File fileLogDirectory = logDirectory(context);
            if (!fileLogDirectory.isDirectory() && !fileLogDirectory.mkdirs()) {
                throw new IOException("Cannot create log directory");
            }
            File file = new File(fileLogDirectory, "native.jsonl");
            // The extra byte covers the newline that may be inserted before the record. Example:
            // 4,194,100 + 300 + 1 = 4,194,401 exceeds 4,194,304, so the file rotates first.
            if (file.length() + bytes.length + 1 > maxBytes) {
                File file2 = new File(fileLogDirectory, "native.previous.jsonl");
                // Rotation replaces any older previous file, so only two generations ever exist.
                if (file2.exists() && !file2.delete()) {
                    throw new IOException("Cannot rotate previous log");
                }
                if (!file.renameTo(file2)) {
                    throw new IOException("Cannot rotate current log");
                }
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            try {
                long length = randomAccessFile.length();
                if (length > 0) {
                    // Make sure the new record starts on its own line.
                    randomAccessFile.seek(length - 1);
                    if (randomAccessFile.read() != 10) {
                        randomAccessFile.write(10);
                    }
                }
                randomAccessFile.write(bytes);
                J8.E_2 unit = J8.E_2.a;
            } catch (Throwable th) {
                c_2.a(randomAccessFile, th);
                throw th;
            }
            c_2.a(randomAccessFile, null);
            // Logcat gets the line only after it has been written to the file.
            createFailure = q_2.a(Integer.valueOf(Log.i("CourseWidget", record.toString())));
        } catch (Throwable th) {
            q_2.a_2 companion2 = q_2.p;
            createFailure = q_2.a(r_2.a(th));
        }
        Throwable th2 = q_2.b(createFailure);
        if (th2 != null) {
            // Write failures only reach logcat; they are never thrown, so logError callers cannot
            // fail on logging.
            Log.w("CourseWidget", "Cannot persist widget log", th2);
        }
    }

    /**
     * Reads the tail of the current file first and gives whatever budget remains to the previous
     * file. Example: a 200 KiB current file leaves 56 KiB for the previous one. A missing file or
     * an exhausted budget adds an empty string.
     */
    public final synchronized String readRecentLogs(Context context) {
        try {
            String joined;
            o_2.g(context, "context");
            Iterable names = u_2.q(new String[]{"native.jsonl", "native.previous.jsonl"});
            int remaining = maxExportBytes;
            Collection collection = new ArrayList(u_2.y(names, 10));
            for (String name : (Iterable<String>) names) {
                File file = new File(INSTANCE.logDirectory(context), name);
                if (!file.exists() || remaining <= 0) {
                    collection.add("");
                } else {
                    RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                    String text;
                    try {
                        // The int cast holds because the length is capped by remaining, which is
                        // at most 256 KiB.
                        int length = (int) Math.min(randomAccessFile.length(), remaining);
                        long offset = randomAccessFile.length() - length;
                        byte[] buffer = new byte[length];
                        randomAccessFile.seek(offset);
                        randomAccessFile.readFully(buffer);
                        remaining -= length;
                        // When the read starts mid-file, skip the partial first line.
                        int start;
                        if (offset > 0) {
                            start = n_2.h0(buffer, (byte) 10);
                            if (start < 0) {
                                // With no newline in the chunk, the whole chunk is a partial line
                                // and is dropped.
                                start = length;
                            } else {
                                start++;
                            }
                        } else {
                            start = 0;
                        }
                        text = new String(buffer, start, length - start, d_2.b);
                    } catch (Throwable th) {
                        c_2.a(randomAccessFile, th);
                        throw th;
                    }
                    c_2.a(randomAccessFile, null);
                    collection.add(text);
                }
            }
            joined = u_2.A0(u_2.M0(collection), "\n", null, null, 0, null, null, 62, null);
            return joined;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Overwrites one export file in the cache directory on each call: previous log, then current
     * log, then the given diagnostics, and returns its file URI.
     */
    public final synchronized String exportSnapshot(Context context, String diagnostics) {
        try {
            String string;
            o_2.g(context, "context");
            o_2.g(diagnostics, "diagnostics");
            File file = new File(context.getCacheDir(), "widget-log-exports/native-snapshot.jsonl");
            File parentFile = file.getParentFile();
            o_2.d(parentFile);
            if (!parentFile.isDirectory()) {
                File parentFile2 = file.getParentFile();
                o_2.d(parentFile2);
                if (!parentFile2.mkdirs()) {
                    throw new IOException("Cannot create export directory");
                }
            }
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 8192);
            try {
                Iterator it = u_2.q(new String[]{"native.previous.jsonl", "native.jsonl"}).iterator();
                while (it.hasNext()) {
                    File file2 = new File(INSTANCE.logDirectory(context), (String) it.next());
                    if (file2.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(file2);
                        try {
                            b_2.b(fileInputStream, bufferedOutputStream, 0, 2, null);
                        } catch (Throwable th) {
                            c_2.a(fileInputStream, th);
                            throw th;
                        }
                        c_2.a(fileInputStream, null);
                    }
                    // A newline follows each file, present or not, so the next part starts on its
                    // own line.
                    bufferedOutputStream.write(10);
                }
                byte[] bytes = diagnostics.getBytes(d_2.b);
                o_2.f(bytes, "getBytes(...)");
                bufferedOutputStream.write(bytes);
                bufferedOutputStream.write(10);
                J8.E_2 unit = J8.E_2.a;
            } catch (Throwable th) {
                c_2.a(bufferedOutputStream, th);
                throw th;
            }
            c_2.a(bufferedOutputStream, null);
            string = Uri.fromFile(file).toString();
            o_2.f(string, "toString(...)");
            return string;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Deletes both logs and the export; the first deletion that fails throws and stops the rest.
     */
    public final synchronized void clearLogs(Context context) {
        try {
            o_2.g(context, "context");
            Iterator it = u_2.q(new String[]{"native.previous.jsonl", "native.jsonl"}).iterator();
            while (it.hasNext()) {
                File file = new File(INSTANCE.logDirectory(context), (String) it.next());
                if (file.exists() && !file.delete()) {
                    throw new IOException("Cannot delete widget log");
                }
            }
            File file2 = new File(context.getCacheDir(), "widget-log-exports/native-snapshot.jsonl");
            if (file2.exists() && !file2.delete()) {
                throw new IOException("Cannot delete native export");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Only the exception's class name is recorded, not its message.
     */
    public final void logError(Context context, String event, Throwable error) {
        o_2.g(context, "context");
        o_2.g(event, "event");
        o_2.g(error, "error");
        appendLog(context, event, P_2.f(v_2.a("errorType", error.getClass().getSimpleName())), "error");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
