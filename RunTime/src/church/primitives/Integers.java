/*
 * Implements the Church operators on int with Java int arithmetic, which wraps on overflow:
 * $sum(Integer.MAX_VALUE, 1) is Integer.MIN_VALUE.
 */
package church.primitives;

import church.lang.ByteStream;

/**
 * The operators on {@code int}.
 */
public class Integers {

    private Integers() {
    }

    public static int $sum(int a, int b) {
        return a + b;
    }

    public static int $sub(int a, int b) {
        return a - b;
    }

    public static int $prd(int a, int b) {
        return a * b;
    }

    /**
     * Truncates toward zero, so -7 / 2 is -3; a zero b throws ArithmeticException, as it does in
     * $rem.
     */
    public static int $div(int a, int b) {
        return a / b;
    }

    public static int $rem(int a, int b) {
        return a % b;
    }

    /**
     * Computes in double and narrows, so results past the int range clamp: $pow(2, 31) gives
     * 2147483647, not a wrapped value.
     */
    public static int $pow(int a, int b) {
        return (int) Math.pow(a, b);
    }

    public static int $neg(int a) {
        return -a;
    }

    public static boolean $equal(int a, int b) {
        return a == b;
    }

    public static boolean $neq(int a, int b) {
        return a != b;
    }

    public static boolean $lt(int a, int b) {
        return a < b;
    }

    public static boolean $gt(int a, int b) {
        return a > b;
    }

    public static boolean $lte(int a, int b) {
        return a <= b;
    }

    public static boolean $gte(int a, int b) {
        return a >= b;
    }

    public static ByteStream $encode(ByteStream stream, int value) {
        return Objects.$encode(stream, value);
    }
}
