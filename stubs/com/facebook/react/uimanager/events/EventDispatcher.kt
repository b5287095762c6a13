// Stand-in for React Native: the dispatcher that carries native events to the JavaScript side.
package com.facebook.react.uimanager.events

class EventDispatcher {
  private val queued = mutableListOf<Any>()

  /** What it was handed, in order, as the JavaScript side reads it. */
  val events: List<Any> get() = queued

  fun dispatchEvent(event: Any) {
    queued += event
  }
}
