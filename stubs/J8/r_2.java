/*
 * Stand-in for the Kotlin standard library's failure maker under its obfuscated name: the failure
 * that q_2 carries in place of a value.
 */
package J8;

public final class r_2 {
    final Throwable exception;

    private r_2(Throwable exception) {
        this.exception = exception;
    }

    /** Makes a failure from a throwable. */
    public static Object a(Throwable exception) {
        return new r_2(exception);
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
