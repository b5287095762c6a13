package app.widget;

/**
 * Drawable resource IDs; each field name is its value in hex, e.g. 0x7f080110 = 2131230992.
 */
public abstract class DrawableIds {
    public static int drawable7f080110 = 2131230992;
    public static int drawable7f080111 = 2131230993;
    public static int drawable7f080112 = 2131230994;
    public static int drawable7f080113 = 2131230995;
    public static int drawable7f080114 = 2131230996;
    public static int drawable7f080115 = 2131230997;
    public static int drawable7f080116 = 2131230998;
    public static int drawable7f080117 = 2131230999;
    public static int drawable7f080118 = 2131231000;

    public static final int BG_TAG_BLUE = drawable7f080110;
    public static final int BG_TAG_DEFAULT = drawable7f080111;
    public static final int BG_TAG_GREEN = drawable7f080112;
    public static final int BG_TAG_LIME = drawable7f080113;
    public static final int BG_TAG_ORANGE = drawable7f080114;
    public static final int BG_TAG_PINK = drawable7f080115;
    public static final int BG_TAG_PURPLE = drawable7f080116;
    public static final int BG_TAG_TEAL = drawable7f080117;
    public static final int BG_TAG_YELLOW = drawable7f080118;
}
