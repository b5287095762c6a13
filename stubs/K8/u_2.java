/*
 * Stand-in for the Kotlin standard library's collection functions under their obfuscated names;
 * hands on to kotlin-stdlib.
 */
package K8;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class u_2 {
    private u_2() {
    }

    /** listOf(element) */
    public static List e(Object element) {
        return CollectionsKt.listOf(element);
    }

    /** listOf(vararg elements) */
    public static List q(Object... elements) {
        return CollectionsKt.listOf(elements);
    }

    /** The size of a collection, else the given default. */
    public static int y(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }

    /** collection.addAll(elements) */
    public static boolean D(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }

    /** list + other */
    public static List K0(Collection list, Iterable other) {
        return CollectionsKt.plus(list, other);
    }

    /** iterable.reversed() */
    public static List M0(Iterable iterable) {
        return CollectionsKt.reversed(iterable);
    }

    /**
     * joinToString with defaults: each set bit of mask, from bit 1 (prefix) to bit 5 (transform),
     * takes that argument's default; bit 0 is the separator.
     */
    public static String A0(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            limit = -1;
        }
        if ((mask & 16) != 0) {
            truncated = "...";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return CollectionsKt.joinToString(iterable, separator, prefix, postfix, limit, truncated, transform);
    }
}
