/*
 * Stand-in for the Kotlin standard library's no-argument function type under its obfuscated name.
 */
package X8;

import kotlin.jvm.functions.Function0;

public abstract class a_2 implements Function0<Object> {
}
