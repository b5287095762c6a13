/*
 * Stand-in for the Kotlin standard library's null checks and equality under their obfuscated
 * names; hands on to kotlin-stdlib.
 */
package Y8;

import kotlin.jvm.internal.Intrinsics;

public final class o_2 {
    private o_2() {
    }

    /** areEqual */
    public static boolean c(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** checkNotNull */
    public static void d(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** checkNotNullExpressionValue */
    public static void f(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** checkNotNullParameter */
    public static void g(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
