/*
 * Stand-in for the Kotlin standard library's Unit under its obfuscated name: the one value of a
 * block that returns nothing.
 */
package J8;

public final class E_2 {
    public static final E_2 a = new E_2();

    private E_2() {
    }

    @Override
    public String toString() {
        return kotlin.Unit.INSTANCE.toString();
    }
}
