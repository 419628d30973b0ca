/*
 * Holds a key and a value that may be null, made only through entry; equals and hashCode both use
 * key and value, so entries work as map and set keys.
 */
package church.compiler.gen;

import java.util.Objects;

/**
 * An immutable key and value, compared by both.
 */
public class Entry<K, V> {
    public final K key;
    public final V value;

    private Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Entry<K, V> entry(K key, V value) {
        return new Entry<>(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entry<?, ?> entry = (Entry<?, ?>) o;
        return Objects.equals(key, entry.key) && Objects.equals(value, entry.value);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal keys and values give equal hashes, and null parts hash as 0.
        return 31 * Objects.hashCode(key) + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
