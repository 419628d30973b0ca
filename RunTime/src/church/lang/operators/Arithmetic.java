package church.lang.operators;

/**
 * The arithmetic operators; church.primitives implements them for each type.
 */
public class Arithmetic {

    private Arithmetic() {
    }

    /** {@code +} */
    public interface $$sum<T> {
        /**
         * Each interface has a single abstract method; GenericFunctionSupport reads that method's
         * type and binds a static method to it.
         */
        T $sum(T a, T b);
    }

    /** binary {@code -} */
    public interface $$sub<T> {
        T $sub(T a, T b);
    }

    /** {@code *} */
    public interface $$prd<T> {
        T $prd(T a, T b);
    }

    /** binary {@code /} */
    public interface $$div<T> {
        T $div(T a, T b);
    }

    /** {@code %} */
    public interface $$rem<T> {
        T $rem(T a, T b);
    }

    /** {@code ^} */
    public interface $$pow<T> {
        /**
         * Integers implements this through Math.pow in double, then truncates.
         */
        T $pow(T a, T b);
    }

    /** unary {@code -} */
    public interface $$neg<T> {
        T $neg(T a);
    }

    /** {@code :=} */
    public interface $$assign<T> {
        T $assign(T a, T b);
    }

    /** {@code +=} */
    public interface $$add<T> {
        T $add(T a, T b);
    }

    /** {@code -=} */
    public interface $$remove<T> {
        T $remove(T a, T b);
    }
}
