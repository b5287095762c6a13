package app.widget;

/**
 * View resource IDs; each field name is its value in hex, e.g. 0x7f0900a8 = 2131296424.
 */
public abstract class ViewIds {
    public static int view7f0900a8 = 2131296424;
    public static int view7f0900a9 = 2131296425;
    public static int view7f0900aa = 2131296426;
    public static int view7f0900ab = 2131296427;
    public static int view7f0900ac = 2131296428;
    public static int view7f0900ad = 2131296429;
    public static int view7f0900ae = 2131296430;
    public static int view7f0900de = 2131296478;
    public static int view7f09025f = 2131296863;
    public static int view7f090260 = 2131296864;

    public static final int COURSE_CLASSROOM = view7f0900a8;
    public static final int COURSE_COLOR_BAR = view7f0900a9;
    public static final int COURSE_ITEM = view7f0900aa;
    public static final int COURSE_LIST = view7f0900ab;
    public static final int COURSE_NAME = view7f0900ac;
    public static final int COURSE_TEACHER = view7f0900ad;
    public static final int COURSE_TIME = view7f0900ae;
    public static final int DATE_TEXT = view7f0900de;
    public static final int EMPTY_TEXT = view7f09025f;
    public static final int HEADER = view7f090260;
}
