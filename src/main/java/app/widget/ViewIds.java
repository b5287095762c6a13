/*
 * Holds view IDs for the course item's fields, color bar and list, plus the header, date and
 * empty-state text; each value must stay equal to its pinned resource entry for view lookups to
 * resolve.
 */
package app.widget;

/**
 * View resource IDs, pinned at these values in res/values/public.xml (0x7f0900a8 = 2131296424).
 */
public abstract class ViewIds {
    public static int COURSE_CLASSROOM = 2131296424;
    public static int COURSE_COLOR_BAR = 2131296425;
    public static int COURSE_ITEM = 2131296426;
    public static int COURSE_LIST = 2131296427;
    public static int COURSE_NAME = 2131296428;
    public static int COURSE_TEACHER = 2131296429;
    public static int COURSE_TIME = 2131296430;
    public static int DATE_TEXT = 2131296478;
    public static int EMPTY_TEXT = 2131296863;
    public static int HEADER = 2131296864;
}
