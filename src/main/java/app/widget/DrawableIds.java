/*
 * Holds the tag background drawable IDs as consecutive integers, one per tag color plus a default;
 * each value must stay equal to its pinned resource entry, or the wrong background is shown.
 */
package app.widget;

/**
 * Drawable resource IDs, pinned at these values in res/values/public.xml (0x7f080110 = 2131230992).
 */
public abstract class DrawableIds {
    public static int BG_TAG_BLUE = 2131230992;
    public static int BG_TAG_DEFAULT = 2131230993;
    public static int BG_TAG_GREEN = 2131230994;
    public static int BG_TAG_LIME = 2131230995;
    public static int BG_TAG_ORANGE = 2131230996;
    public static int BG_TAG_PINK = 2131230997;
    public static int BG_TAG_PURPLE = 2131230998;
    public static int BG_TAG_TEAL = 2131230999;
    public static int BG_TAG_YELLOW = 2131231000;
}
