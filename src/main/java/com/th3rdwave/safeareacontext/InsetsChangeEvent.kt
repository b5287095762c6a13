package com.th3rdwave.safeareacontext

/** The insets event of one view on one surface. */
data class InsetsChangeEvent(val surfaceId: Int, val viewId: Int, val insets: EdgeInsets, val edges: InsetEdges)
