/*
 * Stand-in for the Kotlin standard library's map functions under their obfuscated names; hands on
 * to kotlin-stdlib.
 */
package K8;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class P_2 {
    private P_2() {
    }

    /** emptyMap() */
    public static Map i() {
        return MapsKt.emptyMap();
    }

    /** mapOf(pair) */
    public static Map f(Pair pair) {
        return MapsKt.mapOf(pair);
    }

    /** mapOf(vararg pairs) */
    public static Map l(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }

    /** map + other map */
    public static Map o(Map map, Map other) {
        return MapsKt.plus(map, other);
    }

    /** map + pair */
    public static Map p(Map map, Pair pair) {
        return MapsKt.plus(map, pair);
    }
}
