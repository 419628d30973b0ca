/*
 * Builds the Java collections behind Church collection literals; sets and maps keep the order of
 * their elements, and array returns its varargs array as is.
 */
package church.lang;

import church.util.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The builders of the collection literals: {@code {1, 2}}, {@code {}}, {@code {1 -> "a"}}, {@code [1, 2]} and vectors.
 */
public class Collections {

    private Collections() {
    }

    @SafeVarargs
    public static <T> Set<T> set(T... elements) {
        // Duplicates are dropped and the first occurrence keeps its place: set(1, 2, 1) gives [1,
        // 2].
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    public static <T> Set<T> empty_set() {
        return new LinkedHashSet<>();
    }

    @SafeVarargs
    public static <T> List<T> vector(T... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    @SafeVarargs
    public static <K, V> Map<K, V> map(Entry<K, V>... entries) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Entry<K, V> entry : entries) {
            // A repeated key keeps its first position but takes the last value: {1 -> "a", 1 ->
            // "b"} gives {1=b}.
            map.put(entry.key, entry.value);
        }
        return map;
    }

    @SafeVarargs
    public static <T> T[] array(T... elements) {
        return elements;
    }
}
