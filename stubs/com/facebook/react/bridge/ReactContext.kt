// Stand-in for React Native: the context of the views that React renders.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.events.EventDispatcher

/** Wraps the app's context; surfaceId is null when the context carries none. */
open class ReactContext(base: Context, val surfaceId: Int? = null) : ContextWrapper(base) {
  val eventDispatcher = EventDispatcher()
}
