package app.widget

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScheduleStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun unparsablePayloadGivesAnEmptyListAndIsLogged() {
        ScheduleStore.INSTANCE.saveSchedule(context, """{"occurrences":"none"}""")

        assertEquals(emptyList<CourseOccurrence>(), ScheduleStore.INSTANCE.loadSchedule(context))
        assertTrue(File(context.filesDir, "diagnostics/course-widget/native.jsonl").readText().contains("\"store.read_failed\""))
    }
}
