/*
 * Checks that InsetsChangeSender.send queues one InsetsChangeEvent on the context's dispatcher for
 * a SafeAreaProvider that has an id, and none for one without. Both tests share the insets and
 * edges and read the dispatcher's queued events in order.
 */
package com.th3rdwave.safeareacontext

import android.view.View
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InsetsEventTest {
    private val insets = EdgeInsets(24f, 0f, 16f, 0f)
    private val edges = InsetEdges(true, false, true, false)

    @Test
    fun viewWithAnIdSendsOneEventToItsDispatcher() {
        val context = ReactContext(RuntimeEnvironment.getApplication(), surfaceId = 3)
        InsetsChangeSender.send(SafeAreaProvider(context).apply { id = 42 }, insets, edges)
        // The expected event pairs the context's surfaceId 3 with the view id 42.
        assertEquals(listOf(InsetsChangeEvent(3, 42, insets, edges)), context.eventDispatcher.events)
    }

    @Test
    fun viewWithoutAnIdIsDroppedQuietly() {
        val context = ReactContext(RuntimeEnvironment.getApplication())
        // View.NO_ID is the tag for which the helper returns no dispatcher. Any exception would
        // fail the test.
        InsetsChangeSender.send(SafeAreaProvider(context).apply { id = View.NO_ID }, insets, edges)
        assertEquals(emptyList<Any>(), context.eventDispatcher.events)
    }
}
