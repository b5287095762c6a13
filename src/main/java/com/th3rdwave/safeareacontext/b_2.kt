package com.th3rdwave.safeareacontext

/** The insets event of one view on one surface. */
data class b_2(val surfaceId: Int, val viewId: Int, val insets: a_2, val edges: c_2)
