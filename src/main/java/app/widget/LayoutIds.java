package app.widget;

/**
 * Layout resource IDs, pinned at these values in res/values/public.xml (0x7f0c0079 = 2131492985).
 */
public abstract class LayoutIds {
    public static int WIDGET = 2131492985;
    public static int COURSE_ITEM = 2131492987;
}
