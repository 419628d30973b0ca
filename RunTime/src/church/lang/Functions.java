package church.lang;

/**
 * The Java type of Church functions: a function of several arguments takes them one at a time.
 */
public class Functions {

    private Functions() {
    }

    /**
     * Two arguments take the form Function1<A, Function1<B, R>>.
     */
    public interface Function1<T, R> {
        R of(T t);
    }
}
