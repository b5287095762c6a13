/*
 * Stand-in for the Kotlin standard library's result holder under its obfuscated name: a value is
 * carried as itself, a failure as an r_2 holding its throwable.
 */
package J8;

public final class q_2 {
    public static final a_2 p = new a_2();

    private q_2() {
    }

    /** The companion that the callers read before wrapping a value or a failure. */
    public static final class a_2 {
        private a_2() {
        }
    }

    /** Wraps a value, or a failure made by r_2.a. */
    public static Object a(Object value) {
        return value;
    }

    /** The failure's throwable, or null for a value. */
    public static Throwable b(Object result) {
        return result instanceof r_2 ? ((r_2) result).exception : null;
    }

    /** Tells a failure. */
    public static boolean c(Object result) {
        return result instanceof r_2;
    }
}
