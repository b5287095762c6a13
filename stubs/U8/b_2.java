/*
 * Stand-in for the Kotlin standard library's stream copy under its obfuscated name; hands on to
 * kotlin-stdlib.
 */
package U8;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class b_2 {
    private b_2() {
    }

    /** in.copyTo(out, bufferSize); bit 2 of mask takes the default buffer of 8 KiB. */
    public static long b(InputStream in, OutputStream out, int bufferSize, int mask, Object marker) {
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }
}
