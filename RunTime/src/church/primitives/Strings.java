/*
 * Implements the Church operators on String; + concatenates, and the comparisons order by UTF-16
 * code units as compareTo does, so "B" < "a".
 */
package church.primitives;

/**
 * The operators on {@code String}: {@code +} joins, the comparisons compare the text.
 */
public class Strings {

    private Strings() {
    }

    public static String $sum(String a, String b) {
        return a + b;
    }

    /**
     * Calls equals on a, so a null left operand throws NullPointerException while a null right one
     * gives false.
     */
    public static boolean $equal(String a, String b) {
        return a.equals(b);
    }

    public static boolean $neq(String a, String b) {
        return !a.equals(b);
    }

    public static boolean $lt(String a, String b) {
        return a.compareTo(b) < 0;
    }

    public static boolean $gt(String a, String b) {
        return a.compareTo(b) > 0;
    }

    public static boolean $lte(String a, String b) {
        return a.compareTo(b) <= 0;
    }

    public static boolean $gte(String a, String b) {
        return a.compareTo(b) >= 0;
    }
}
