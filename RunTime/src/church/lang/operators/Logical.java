package church.lang.operators;

/**
 * The logical operators; church.primitives.Booleans implements them.
 */
public class Logical {

    private Logical() {
    }

    /** {@code &}, {@code &&}, {@code and} */
    public interface $$and<T> {
        /**
         * Booleans.$and receives both arguments already evaluated, so both sides always run.
         */
        T $and(T a, T b);
    }

    /** {@code |}, {@code ||}, {@code or} */
    public interface $$or<T> {
        T $or(T a, T b);
    }

    /** prefix {@code !}, {@code ~}, {@code not} */
    public interface $$not<T> {
        T $not(T a);
    }

    /** infix {@code !}, {@code ~}, {@code not} */
    public interface $$xor<T> {
        /**
         * Infix not is exclusive or: true ! false is true, true ! true is false.
         */
        T $xor(T a, T b);
    }
}
