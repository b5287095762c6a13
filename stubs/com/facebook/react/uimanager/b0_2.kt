// Stand-in for React Native: finds the event dispatcher that serves a view.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object b0_2 {
  /** The context's dispatcher for a view that has an id, null otherwise. */
  @JvmStatic
  fun d(context: ReactContext, viewId: Int): EventDispatcher? =
    if (viewId == View.NO_ID) null else context.eventDispatcher
}
