/*
 * Stand-in for the Kotlin standard library's array functions under their obfuscated names; hands
 * on to kotlin-stdlib.
 */
package K8;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class n_2 {
    private n_2() {
    }

    /** bytes.indexOf(element), -1 when absent */
    public static int h0(byte[] bytes, byte element) {
        return ArraysKt.indexOf(bytes, element);
    }

    /** ints.toList() */
    public static List R0(int[] ints) {
        return ArraysKt.toList(ints);
    }
}
