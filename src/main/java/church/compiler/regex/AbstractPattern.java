/*
 * Gives every pattern class value-style toString, equals, hashCode and contains by delegating to
 * static helpers in Patterns, so subclasses only supply transitions.
 */
package church.compiler.regex;

public abstract class AbstractPattern implements Pattern {
    @Override
    public String toString() {
        return Patterns.getName(this);
    }

    @Override
    public boolean equals(Object o) {
        // Any Pattern, not just an AbstractPattern subclass, can compare equal; Patterns.equals
        // does the comparison.
        if (!(o instanceof Pattern)) {
            return false;
        }
        return Patterns.equals(this, (Pattern) o);
    }

    @Override
    public int hashCode() {
        return Patterns.hashCode(this);
    }

    @Override
    public boolean contains(CharSequence sequence) {
        return Patterns.contains(this, sequence);
    }
}
