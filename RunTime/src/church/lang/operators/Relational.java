package church.lang.operators;

/**
 * The comparisons; church.primitives implements them for each type.
 */
public class Relational {

    private Relational() {
    }

    /** {@code ==} */
    public interface $$equal<T> {
        /**
         * Comparisons give a Java boolean whatever T is, unlike the arithmetic operators, which
         * give T.
         */
        boolean $equal(T a, T b);
    }

    /** {@code !=} */
    public interface $$neq<T> {
        boolean $neq(T a, T b);
    }

    /** {@code <} */
    public interface $$lt<T> {
        /**
         * Strings orders by compareTo on UTF-16 code units, so "Z" < "a".
         */
        boolean $lt(T a, T b);
    }

    /** {@code >} */
    public interface $$gt<T> {
        boolean $gt(T a, T b);
    }

    /** {@code <=} */
    public interface $$lte<T> {
        boolean $lte(T a, T b);
    }

    /** {@code >=} */
    public interface $$gte<T> {
        boolean $gte(T a, T b);
    }
}
