package church.compiler.gen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * A map that remembers when a key has been given conflicting values.
 *
 * If there is more than one definition for a name, the name is marked with
 * the ambiguity sentinel and later puts for it are ignored. We do not attempt
 * to guess which one is really meant.
 */
public class AmbiguousMap<K, V> {
  private final Map<K, V> map = new HashMap<>();
  private final BiPredicate<V, V> ambiguityCondition;
  private final V ambiguitySentinel;

  public AmbiguousMap(BiPredicate<V, V> ambiguityCondition, V ambiguitySentinel) {
    this.ambiguityCondition = ambiguityCondition;
    this.ambiguitySentinel = ambiguitySentinel;
  }

  public AmbiguousMap(V ambiguitySentinel) {
    // Putting an equal value again is not a conflict, and neither is the first put for a key.
    this((s1, s2) -> s1 != null && !s1.equals(s2), ambiguitySentinel);
  }

  public V get(K key) {
    V value = map.get(key);
    // Ambiguous keys read as absent, so callers cannot tell them from missing keys.
    return value == ambiguitySentinel ? null : value;
  }

  public void rawPut(K key, V value) {
    map.put(key, value);
  }

  public void put(K key, V value) {
    V oldValue = map.get(key);
    // Once a key holds the sentinel it stays ambiguous; only rawPut can replace it.
    if (oldValue != ambiguitySentinel) {
      if (ambiguityCondition.test(oldValue, value)) {
        value = ambiguitySentinel;
      }
      map.put(key, value);
    }
  }
}
