package com.th3rdwave.safeareacontext

import com.facebook.react.bridge.ReactContext

object r_2 {
  /** The surface id that the context carries, -1 when it carries none. */
  @JvmStatic
  fun b(context: ReactContext): Int = context.surfaceId ?: -1
}
