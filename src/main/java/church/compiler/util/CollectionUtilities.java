/*
 * Static helpers over collections: join elements into text through a mapping function, group an
 * array's elements by a key computed for each one, and test whether any element satisfies a
 * predicate.
 */
package church.compiler.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helper methods for collections.
 */
public class CollectionUtilities {

    public static <T> String iterableToString(Iterable<T> xs, String prefix, String suffix, String separator, Function<T, String> f) {
        StringBuilder b = new StringBuilder(prefix);
        // The separator goes before every element except the first, so one element gives prefix +
        // f(x) + suffix and an empty iterable gives just prefix + suffix.
        boolean first = true;
        for (T x : xs) {
            if (first) {
                first = false;
            } else {
                b.append(separator);
            }
            b.append(f.apply(x));
        }
        return b.append(suffix).toString();
    }

    /**
     * @return the elements grouped by the key that {@code f} gives each of them
     */
    public static <K, T> Map<K, List<T>> inverse(T[] array, Function<T, K> f) {
        // A LinkedHashMap keeps keys in the order their first element appears, and each list keeps
        // array order, so grouping "ab", "c", "de" by length gives {2=[ab, de], 1=[c]}.
        Map<K, List<T>> result = new LinkedHashMap<>();
        for (T t : array) {
            result.computeIfAbsent(f.apply(t), k -> new ArrayList<>()).add(t);
        }
        return result;
    }

    public static <T> boolean containsElementsSatisfying(Collection<T> xs, Predicate<T> predicate) {
        return xs.stream().anyMatch(predicate);
    }
}
