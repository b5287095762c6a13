package com.th3rdwave.safeareacontext

/** The edges that the insets apply to. */
data class InsetEdges(val top: Boolean, val right: Boolean, val bottom: Boolean, val left: Boolean)
