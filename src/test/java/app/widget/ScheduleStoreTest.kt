/*
 * Checks that a payload whose occurrences value is a string rather than an array loads as an empty
 * list. It also checks that the failure is logged as a store.read_failed event in the current log
 * file.
 */
package app.widget

import android.content.Context
import com.caltanex.coursewidget.Fixtures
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
        assertTrue(Fixtures.events().any { it.getString("event") == "store.read_failed" })
    }
}
