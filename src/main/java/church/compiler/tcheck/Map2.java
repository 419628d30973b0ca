/*
 * Read-only lookup in which a null result means the key is absent.
 */
package church.compiler.tcheck;

public interface Map2<K, V> {
	public V get(K k);

	default boolean containsKey(K k) {
		return get(k) != null;
	}
}
