package church.lang;

/**
 * Array access, {@code a[i]}, which the compiler writes as Java indexing.
 */
public class Array {

    private Array() {
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when index is negative or not below the array's
     * length.
     */
    public static <T> T get(T[] array, int index) {
        return array[index];
    }
}
