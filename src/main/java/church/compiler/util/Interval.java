package church.compiler.util;

/**
 * A range of character positions in a source, from {@code min} (inclusive) to {@code max} (exclusive).
 */
public class Interval {
    public final int min;
    public final int max;

    /**
     * min <= max is not checked; Diagnostics treats a negative min as an unknown place.
     */
    public Interval(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(int position) {
        return min <= position && position < max;
    }

    @Override
    public String toString() {
        // Printed half-open, as in "[3, 7)".
        return "[" + min + ", " + max + ")";
    }
}
