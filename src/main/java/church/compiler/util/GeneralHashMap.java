/*
 * Wraps a backing map so that keys are hashed and compared by a supplied Policy instead of by
 * their own hashCode and equals. Each key-based call wraps its argument in a SyntheticKey that
 * forwards hashCode and equals to the policy, then passes it to the backing map. Value-only calls
 * such as size, containsValue and values go straight through. putAll, keySet and entrySet throw
 * instead of working.
 */
package church.compiler.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GeneralHashMap<K, V> implements Map<K, V> {
    public interface Policy<K> {
        int hashCode(K key);
        boolean equals(K key, K other);
    }

    /**
     * The backing map stores only these wrappers, so equals casts its argument to SyntheticKey
     * without a type check.
     */
    private class SyntheticKey {
        private K orig;

        public SyntheticKey(K orig) {
            this.orig = orig;
        }

        @Override
        public int hashCode() {
            return policy.hashCode(orig);
        }


        @Override
        public boolean equals(Object o) {
            return policy.equals(orig, ((SyntheticKey) o).orig);
        }
    }

    private final Policy policy;
    private final Map<SyntheticKey, V> map;

    /**
     * Builds a new wrapper on every call, so two wrappers around keys the policy calls equal find
     * the same entry.
     */
    private SyntheticKey key(Object key) {
        return new SyntheticKey((K) key);
    }


    /**
     * The given map is stored as is, not copied, and holds SyntheticKeys, so it should be empty
     * and not used elsewhere.
     */
    public GeneralHashMap(Map map, Policy policy) {
        this.map = map;
        this.policy = policy;
    }


    public GeneralHashMap(Policy policy) {
        this(new HashMap(), policy);
    }

    @Override
    public int size() {return map.size();}

    @Override
    public boolean isEmpty() {return map.isEmpty();}

    @Override
    public boolean containsValue(Object o) {return map.containsValue(o);}

    @Override
    public boolean containsKey(Object o) {return map.containsKey(key(o));}

    @Override
    public V get(Object o) {return map.get(key(o));}

    @Override
    public V put(K k, V v) {return map.put(key(k), v);}

    @Override
    public V remove(Object o) {return map.remove(key(o));}

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {throw new RuntimeException("oof");}

    @Override
    public void clear() {map.clear();}

    @Override
    public Set<K> keySet() {throw new RuntimeException("oof");}

    @Override
    public Collection<V> values() {return map.values();}

    @Override
    public Set<Entry<K, V>> entrySet() {throw new RuntimeException("oof");}
}
