package com.th3rdwave.safeareacontext

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper

object InsetsChangeSender {
  // Sends the new insets to the event dispatcher that owns the view.
  @JvmStatic
  fun send(view: SafeAreaProvider, insets: EdgeInsets, edges: InsetEdges) {
    val reactContext = view.context as ReactContext
    val viewId = view.id
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, viewId)
    // When no dispatcher is returned for this view id, the insets event is dropped.
    eventDispatcher?.dispatchEvent(
      InsetsChangeEvent(
        SurfaceIds.of(reactContext),
        viewId,
        insets,
        edges
      )
    )
  }
}
