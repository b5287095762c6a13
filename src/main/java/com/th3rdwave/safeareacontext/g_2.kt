package com.th3rdwave.safeareacontext

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.b0_2

object g_2 {
  // Sends the new insets to the event dispatcher that owns the view.
  @JvmStatic
  fun a(view: f_2, insets: a_2, edges: c_2) {
    val reactContext = view.context as ReactContext
    val viewId = view.id
    val eventDispatcher = b0_2.d(reactContext, viewId)
    // When no dispatcher is returned for this view id, the insets event is dropped.
    eventDispatcher?.b(
      b_2(
        r_2.b(reactContext),
        viewId,
        insets,
        edges
      )
    )
  }
}
