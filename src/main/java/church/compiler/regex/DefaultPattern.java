/*
 * Stores a pattern's transitions as a dense array of next Patterns indexed by character minus
 * lowestCharacter, with Patterns.EMPTY in unused slots. put grows the array downward or upward as
 * needed, while get, copyInto and copy read it directly. The hash code is cached on first request,
 * after which put refuses changes. A pattern must therefore be fully built before it is hashed or
 * used as a key.
 */
package church.compiler.regex;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

public class DefaultPattern extends AbstractPattern implements MutablePattern {

    private static Pattern[] EMPTY_ARRAY = new Pattern[0];

    private Pattern[] states = EMPTY_ARRAY;

    private char lowestCharacter;

    private boolean containsEmptySequence;

    /**
     * -1 marks the hash as not yet computed; if the real hash is -1 it is recomputed on each call
     * and never locks the pattern.
     */
    private int hashCode = -1;

    @Override
    public int hashCode() {
        if (hashCode == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    public DefaultPattern(boolean containsEmptySequence) {
        this.containsEmptySequence = containsEmptySequence;
    }

    /**
     * Builds a mutable copy of any Pattern by replaying its transitions through put and keeping
     * its empty-sequence flag.
     */
    public static DefaultPattern create(Pattern pattern) {
        DefaultPattern result = new DefaultPattern(pattern.containsEmptySequence());
        pattern.copyInto(result);
        return result;
    }

    @Override
    public MutablePattern copy() {
        DefaultPattern result = new DefaultPattern(containsEmptySequence);
        // The new instance does not carry the cached hash, so the copy can still be modified.
        result.states = states.clone();
        result.lowestCharacter = this.lowestCharacter;
        return result;
    }

    @Override
    public boolean containsEmptySequence() {
        return containsEmptySequence;
    }

    @Override
    public void setContainsEmptySequence(boolean containsEmptySequence) {
        this.containsEmptySequence = containsEmptySequence;
    }

    @Override
    public boolean containsNonEmptySequence() {
        return states.length != 0;
    }

    @Override
    public void put(char lowestCharacter, Pattern pattern) {
        if (pattern == Patterns.EMPTY) {
            return;
        }
        // A change after hashCode has been cached would leave the stored hash stale, so changes
        // are rejected once the pattern is hashed.
        if (hashCode != -1) {
            throw new ConcurrentModificationException();
        }
        int length = states.length;
        if (length == 0) {
            this.lowestCharacter = lowestCharacter;
        }
        // Example: with lowestCharacter 'c', put('a', p) gives i = -2, so the array grows by 2,
        // old entries move up to index 2 and 'a' lands at index 0.
        int i = lowestCharacter - this.lowestCharacter;
        if (i < 0) {
            Pattern[] patterns = new Pattern[length - i];
            Arrays.fill(patterns, Patterns.EMPTY);
            System.arraycopy(states, 0, patterns, -i, length);
            states = patterns;
            this.lowestCharacter = lowestCharacter;
            i = 0;
        } else if (i >= length) {
            Pattern[] patterns = new Pattern[i + 1];
            Arrays.fill(patterns, Patterns.EMPTY);
            System.arraycopy(states, 0, patterns, 0, length);
            states = patterns;
        }
        states[i] = pattern;
    }

    @Override
    public Pattern get(char c) {
        // Uses int arithmetic, so a character below lowestCharacter gives a negative offset and
        // returns EMPTY.
        int i = c - lowestCharacter;
        return i >= 0 && i < states.length ? states[i] : Patterns.EMPTY;
    }

    @Override
    public void copyInto(Pattern.Mutable mutable) {
        for (int i = 0; i < states.length; i++) {
            Pattern pattern = states[i];
            if (pattern != Patterns.EMPTY) {
                mutable.put((char) (lowestCharacter + i), pattern);
            }
        }
    }

}
