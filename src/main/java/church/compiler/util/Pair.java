/*
 * An immutable pair of two values compared by value, with null allowed in either slot and a shared
 * NULL instance that holds two nulls.
 */
package church.compiler.util;

import java.util.Objects;

public class Pair<A, B> {
    public static final Pair NULL = new Pair<>(null, null);

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass of Pair never equals a plain Pair, even when both
        // members are equal.
        if (o == null || getClass() != o.getClass()) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(first) + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
