package church.compiler.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set kept in insertion order in a list; elements are compared with equals.
 */
public class ArraySet<T> extends AbstractSet<T> {
    private final List<T> elements = new ArrayList<>();

    @Override
    public boolean add(T t) {
        // Each add scans the whole list, so it costs time in proportion to the size.
        if (elements.contains(t)) {
            return false;
        }
        return elements.add(t);
    }

    @Override
    public Iterator<T> iterator() {
        // Removing through this iterator removes from the list, which AbstractSet.remove relies
        // on.
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
