// Stand-in for React Native: finds the event dispatcher that serves a view.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object UIManagerHelper {
  /** The context's dispatcher for a view that has an id, null otherwise. */
  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
    if (reactTag == View.NO_ID) null else context.eventDispatcher
}
