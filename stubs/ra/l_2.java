/*
 * Stand-in for the Kotlin standard library's sequence over an iterator under its obfuscated name;
 * hands on to kotlin-stdlib.
 */
package ra;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class l_2 {
    private l_2() {
    }

    public static Sequence g(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }
}
