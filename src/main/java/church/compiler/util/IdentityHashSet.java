/*
 * A set backed by an IdentityHashMap, so membership uses == and identity hash codes rather than
 * equals; AbstractSet builds its remaining operations on these overrides.
 */
package church.compiler.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by reference.
 */
public class IdentityHashSet<T> extends AbstractSet<T> {
    private final Map<T, Boolean> map = new IdentityHashMap<>();

    public IdentityHashSet() {
    }

    public IdentityHashSet(Collection<? extends T> elements) {
        addAll(elements);
    }

    @Override
    public boolean add(T t) {
        // Every stored value is TRUE, so put returns null only when the key was absent, which
        // tells whether the set changed.
        return map.put(t, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public Iterator<T> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
