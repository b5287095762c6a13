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
    private val insets = a_2(24f, 0f, 16f, 0f)
    private val edges = c_2(true, false, true, false)

    @Test
    fun viewWithAnIdSendsOneEventToItsDispatcher() {
        val context = ReactContext(RuntimeEnvironment.getApplication(), surfaceId = 3)
        g_2.a(f_2(context).apply { id = 42 }, insets, edges)
        assertEquals(listOf(b_2(3, 42, insets, edges)), context.eventDispatcher.events)
    }

    @Test
    fun viewWithoutAnIdIsDroppedQuietly() {
        val context = ReactContext(RuntimeEnvironment.getApplication())
        g_2.a(f_2(context).apply { id = View.NO_ID }, insets, edges)
        assertEquals(emptyList<Any>(), context.eventDispatcher.events)
    }
}
