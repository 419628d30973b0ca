/*
 * Backs Church list indexing; an index outside the list throws IndexOutOfBoundsException.
 */
package church.util;

import java.util.List;

/**
 * Indexing of lists.
 */
public class Collections {

    private Collections() {
    }

    public static <T> T get(List<T> list, int index) {
        return list.get(index);
    }
}
