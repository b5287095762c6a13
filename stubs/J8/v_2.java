/*
 * Stand-in for the Kotlin standard library's pair maker under its obfuscated name; hands on to
 * kotlin-stdlib.
 */
package J8;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class v_2 {
    private v_2() {
    }

    public static Pair a(Object first, Object second) {
        return TuplesKt.to(first, second);
    }
}
