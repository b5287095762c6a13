package com.th3rdwave.safeareacontext

/** The insets of a view, one value an edge. */
data class EdgeInsets(val top: Float, val right: Float, val bottom: Float, val left: Float)
