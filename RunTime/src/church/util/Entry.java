package church.util;

/**
 * A key and its value: the entries of map literals, {@code {1 -> "one"}}.
 */
public class Entry<K, V> {
    public final K key;
    public final V value;

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Entry<K, V> entry(K key, V value) {
        return new Entry<>(key, value);
    }

    @Override
    public String toString() {
        // Prints key=value, e.g. 1=one, the form Java maps use for their entries.
        return key + "=" + value;
    }
}
