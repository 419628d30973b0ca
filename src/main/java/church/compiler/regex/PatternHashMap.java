/*
 * A raw HashMap that keys put, get and remove by object identity. Each key is wrapped so that
 * equality is reference comparison and the hash is System.identityHashCode.
 */
package church.compiler.regex;

import java.util.HashMap;

class PatternHashMap extends HashMap {
    private class InstanceWrapper {
        public Object o;

        public InstanceWrapper(Object o) {
            this.o = o;
        }

        @Override
        public boolean equals(Object o) {
            // The class check keeps a wrapper from equaling anything except another wrapper around
            // the same instance.
            return o.getClass() == InstanceWrapper.class &&
                    this.o == ((InstanceWrapper) o).o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(o);
        }
    }

    /**
     * Other lookups such as containsKey, keySet and entrySet are not overridden and see the
     * wrapper objects.
     */
    protected Object key(Object o) {
        return new InstanceWrapper(o);
    }

    @Override
    public Object put(Object key, Object value) {
        return super.put(key(key), value);
    }

    @Override
    public Object get(Object o) {
        return super.get(key(o));
    }

    @Override
    public Object remove(Object o) {
        return super.remove(key(o));
    }


}
