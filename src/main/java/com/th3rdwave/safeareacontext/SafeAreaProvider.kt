package com.th3rdwave.safeareacontext

import android.content.Context
import android.view.View

/** The view whose insets are sent. */
class SafeAreaProvider(context: Context) : View(context)
