package church.lang;

/**
 * {@code java_class}: the Java class of a type, which the compiler supplies as a class literal.
 */
public class JavaClasses {

    private JavaClasses() {
    }

    public interface $Java_class<T> {
        /**
         * Gives the class literal of T, e.g. Integer.class when T is Integer.
         */
        Class<T> java_class();
    }
}
