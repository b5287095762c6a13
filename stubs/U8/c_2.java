/*
 * Stand-in for the Kotlin standard library's closing of a resource under its obfuscated name;
 * hands on to kotlin-stdlib.
 */
package U8;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class c_2 {
    private c_2() {
    }

    /** Closes the resource; a failure to close is added to cause when there is one. */
    public static void a(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
