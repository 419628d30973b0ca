/*
 * Implements the Church operators on boolean with Java's boolean operators; $xor and $neq give the
 * same result.
 */
package church.primitives;

import church.lang.ByteStream;

/**
 * The operators on {@code boolean}.
 */
public class Booleans {

    private Booleans() {
    }

    /**
     * Both arguments are evaluated before the call, so this and does not skip its right side as
     * Java's && would.
     */
    public static boolean $and(boolean a, boolean b) {
        return a && b;
    }

    public static boolean $or(boolean a, boolean b) {
        return a || b;
    }

    public static boolean $not(boolean a) {
        return !a;
    }

    public static boolean $xor(boolean a, boolean b) {
        return a ^ b;
    }

    public static boolean $equal(boolean a, boolean b) {
        return a == b;
    }

    public static boolean $neq(boolean a, boolean b) {
        return a != b;
    }

    public static ByteStream $encode(ByteStream stream, boolean value) {
        return Objects.$encode(stream, value);
    }
}
