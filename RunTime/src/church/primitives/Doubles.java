/*
 * Implements the Church operators on double with Java floating-point arithmetic, so division by
 * zero gives Infinity or NaN rather than an exception.
 */
package church.primitives;

import church.lang.ByteStream;

/**
 * The operators on {@code double}.
 */
public class Doubles {

    private Doubles() {
    }

    public static double $sum(double a, double b) {
        return a + b;
    }

    public static double $sub(double a, double b) {
        return a - b;
    }

    public static double $prd(double a, double b) {
        return a * b;
    }

    public static double $div(double a, double b) {
        return a / b;
    }

    /**
     * Keeps the sign of a: 5.5 % 2 is 1.5 and -5.5 % 2 is -1.5.
     */
    public static double $rem(double a, double b) {
        return a % b;
    }

    public static double $pow(double a, double b) {
        return Math.pow(a, b);
    }

    public static double $neg(double a) {
        return -a;
    }

    /**
     * Any comparison with NaN is false, so $equal(NaN, NaN) is false, while 0.0 and -0.0 are
     * equal.
     */
    public static boolean $equal(double a, double b) {
        return a == b;
    }

    public static boolean $neq(double a, double b) {
        return a != b;
    }

    public static boolean $lt(double a, double b) {
        return a < b;
    }

    public static boolean $gt(double a, double b) {
        return a > b;
    }

    public static boolean $lte(double a, double b) {
        return a <= b;
    }

    public static boolean $gte(double a, double b) {
        return a >= b;
    }

    /**
     * Boxes the value and writes its String.valueOf text, so 1 prints as 1.0.
     */
    public static ByteStream $encode(ByteStream stream, double value) {
        return Objects.$encode(stream, value);
    }
}
