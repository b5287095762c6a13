/*
 * Serves the widget's course list through a CourseWidgetRemoteViewsFactory built on the
 * application context.
 */
package com.caltanex.coursewidget

import android.content.Intent
import android.widget.RemoteViewsService

class CourseWidgetRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return CourseWidgetRemoteViewsFactory(applicationContext)
    }
}
