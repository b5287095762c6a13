/*
 * Holds a single static factory that returns a new, empty builder for a RemoteViews
 * collection-items list.
 */
package app.widget;

import android.widget.RemoteViews;

public abstract class RemoteCollectionItemsFactory {
    public static RemoteViews.RemoteCollectionItems.Builder createItemsBuilder() {
        return new RemoteViews.RemoteCollectionItems.Builder();
    }
}
