package app.widget;

/**
 * Layout resource IDs named by hex value: 0x7f0c0079 = 2131492985.
 */
public abstract class LayoutIds {
    public static int layout7f0c0079 = 2131492985;
    public static int layout7f0c007b = 2131492987;

    public static final int WIDGET = layout7f0c0079;
    public static final int COURSE_ITEM = layout7f0c007b;
}
