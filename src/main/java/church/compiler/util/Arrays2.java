package church.compiler.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Helper methods for arrays.
 */
public class Arrays2 {

    public static <T> String arrayToString(T[] array, String prefix, String suffix, String separator, Function<T, String> f) {
        return CollectionUtilities.iterableToString(Arrays.asList(array), prefix, suffix, separator, f);
    }

    /**
     * @return {@code (a, b, c)} for given {@code [a, b, c]}
     */
    public static <T> String arrayToString(T[] array, Function<T, String> f) {
        return arrayToString(array, "(", ")", ", ", f);
    }

    /**
     * Compares with Objects.equals, so a null element is found too.
     */
    public static <T> boolean contains(T[] array, T t) {
        for (T x : array) {
            if (Objects.equals(x, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * to is exclusive and may pass the end; the slots past the end are null.
     */
    public static <T> T[] subArray(T[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    /**
     * @return the elements of {@code array} followed by those of {@code more}
     */
    @SafeVarargs
    public static <T> T[] append(T[] array, T... more) {
        // The result has the runtime component type of array, so an element of another type in
        // more throws ArrayStoreException.
        T[] result = Arrays.copyOf(array, array.length + more.length);
        System.arraycopy(more, 0, result, array.length, more.length);
        return result;
    }

    /**
     * @return {@code array} with {@code t} at its end, unless it already holds an equal element
     */
    public static <T> T[] add(T[] array, T t) {
        // Gives back the same array when t is present, so callers cannot count on a fresh copy.
        return contains(array, t) ? array : append(array, t);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] create(Class<T> componentType, int length, IntFunction<T> f) {
        // newInstance makes a real T[], not an Object[]. A primitive componentType fails this cast
        // with ClassCastException.
        T[] result = (T[]) Array.newInstance(componentType, length);
        for (int i = 0; i < length; i++) {
            result[i] = f.apply(i);
        }
        return result;
    }
}
