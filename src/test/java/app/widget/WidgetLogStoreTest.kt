/*
 * Tests the log store on its files under diagnostics/course-widget. It covers one JSON line per
 * appended event, rotation of native.jsonl into native.previous.jsonl once it is too large, and
 * reading the newest lines of both files within a size budget. It also covers an export snapshot
 * that clearLogs deletes together with both logs.
 */
package app.widget

import android.content.Context
import java.io.File
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetLogStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = WidgetLogStore.INSTANCE
    /**
     * mkdirs lets the tests write the log files before the store has created the directory itself.
     */
    private val directory = File(context.filesDir, "diagnostics/course-widget").apply { mkdirs() }
    private val current = File(directory, "native.jsonl")
    private val previous = File(directory, "native.previous.jsonl")

    /** Lines of exactly 100 bytes, newline included. */
    private fun lines(prefix: String, count: Int) = (0 until count).joinToString("") { "$prefix-%06d".format(it).padEnd(99, '.') + "\n" }

    @Test
    fun appendLogWritesOneJsonLineWithProcessDetails() {
        store.appendLog(context, "test.event", mapOf("widgetId" to 7), "warn")

        val record = JSONObject(current.readLines().single())
        assertTrue(record.getLong("timestamp") > 0)
        assertEquals("warn", record.getString("level"))
        assertEquals("test.event", record.getString("event"))
        val details = record.getJSONObject("details")
        assertEquals(7, details.getInt("widgetId"))
        assertTrue(details.has("pid") && details.has("uptimeMs"))
    }

    @Test
    fun pastFourMebibytesTheFileRotates() {
        // 41943 lines of 100 bytes make 4194300 bytes, just under 4 MiB (4194304). After the
        // append, the old content sits whole in previous, and current holds only the new line.
        current.writeText(lines("old", 41943))

        store.appendLog(context, "test.event")

        assertEquals(4194300L, previous.length())
        assertEquals("test.event", JSONObject(current.readLines().single()).getString("event"))
    }

    @Test
    fun recentLogsPutPreviousLinesFirstWithinTheBudgetDroppingACutLine() {
        previous.writeText(lines("previous", 3000))
        current.writeText(lines("current", 3))

        val text = store.readRecentLogs(context)

        // 262144 is 256 KiB; previous alone holds 3000 × 100 = 300000 bytes, more than the budget.
        assertTrue(text.length <= 262144)
        val read = text.lines().filter(String::isNotEmpty)
        assertTrue(read.all { it.length == 99 })
        // The last four lines are previous's final line followed by the three current lines, so
        // previous comes first and nothing of current is cut.
        assertEquals("previous-002999", read[read.size - 4].take(15))
        assertEquals("current-000002", read.last().take(14))
        // Current's 300 bytes are taken whole, leaving 261844 for previous. That fits 2618 whole
        // lines with 44 bytes over, and the line those bytes would cut is dropped, so 2618 + 3 =
        // 2621 lines remain.
        assertEquals((262144 - 300) / 100 + 3, read.size)
    }

    @Test
    fun snapshotHoldsPreviousThenCurrentThenDiagnosticsAndClearLogsDeletesAll() {
        previous.writeText("P\n")
        current.writeText("C\n")

        // The snapshot holds previous, then current, then the diagnostics text passed in, and it
        // is returned as a file URI.
        val uri = store.exportSnapshot(context, "D")

        val export = File(URI(uri))
        assertEquals(listOf("P", "C", "D"), export.readLines().filter(String::isNotEmpty))
        store.clearLogs(context)
        assertFalse(previous.exists() || current.exists() || export.exists())
    }
}
