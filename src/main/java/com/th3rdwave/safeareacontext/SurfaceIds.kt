package com.th3rdwave.safeareacontext

import com.facebook.react.bridge.ReactContext

object SurfaceIds {
  /** The surface id that the context carries, -1 when it carries none. */
  @JvmStatic
  fun of(context: ReactContext): Int = context.surfaceId ?: -1
}
