/*
 * Stand-in for the Kotlin standard library's charsets under their obfuscated name; hands on to
 * kotlin-stdlib.
 */
package sa;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class d_2 {
    /** UTF-8 */
    public static final Charset b = Charsets.UTF_8;

    private d_2() {
    }
}
