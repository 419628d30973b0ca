/*
 * Stores a pattern's transitions as a dense table over a character range starting at
 * lowestCharacter, where each slot holds a one-based index into actualStates rather than a Pattern
 * reference. put grows the table in either direction and adds a new actualStates entry for each
 * newly used character. get and copyInto read through the same indirection, and a slot of 0 means
 * no transition (Patterns.EMPTY).
 */
package church.compiler.regex;

import java.util.Arrays;

public class CompactPattern extends AbstractPattern implements MutablePattern {

    public static char[] EMPTY_CHAR_ARRAY = new char[0];
    public static Pattern[] EMPTY_PATTERN_ARRAY = new Pattern[0];

    private char[] states = EMPTY_CHAR_ARRAY; // 1 + the index of a character's pattern in actualStates, or 0

    /**
     * Grows by one entry for each character that first receives a non-empty pattern; entries are
     * never removed.
     */
    private Pattern[] actualStates = EMPTY_PATTERN_ARRAY;

    /**
     * Character held by states[0]; it only has meaning once states is non-empty.
     */
    private char lowestCharacter;

    private boolean containsEmptySequence;

    public CompactPattern(boolean containsEmptySequence) {
        this.containsEmptySequence = containsEmptySequence;
    }

    @Override
    public MutablePattern copy() {
        CompactPattern result = new CompactPattern(containsEmptySequence);
        // The arrays are cloned, so later puts on either copy leave the other alone, but the
        // target Patterns themselves are shared.
        result.states = states.clone();
        result.actualStates = actualStates.clone();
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
        // This holds because put never stores EMPTY, so any allocated slot range implies at least
        // one real transition.
        return states.length != 0;
    }

    @Override
    public void put(char lowestCharacter, Pattern pattern) {
        // Putting EMPTY does nothing rather than removing anything, so an existing transition for
        // that character stays.
        if (pattern == Patterns.EMPTY) {
            return;
        }
        int length = states.length;
        if (length == 0) {
            this.lowestCharacter = lowestCharacter;
        }
        // Offset of the character in states. Example: with lowestCharacter 'c', put('a', p) gives
        // i = -2, so the table is widened by 2 at the front and 'a' becomes the new lowest
        // character.
        int i = lowestCharacter - this.lowestCharacter;
        if (i < 0) {
            char[] patterns = new char[length - i];
            System.arraycopy(states, 0, patterns, -i, length);
            states = patterns;
            this.lowestCharacter = lowestCharacter;
            i = 0;
        } else if (i >= length) {
            // Extending upward to i + 1 leaves the new gap slots at 0, meaning no transition.
            char[] patterns = new char[i + 1];
            System.arraycopy(states, 0, patterns, 0, length);
            states = patterns;
        }
        int unsigned = states[i];
        if (unsigned == 0) {
            int actualLength = actualStates.length;
            if (actualLength == 65536) {
                actualStates[65535] = pattern;
                return;
            }
            // A one-based index of 65536 cannot fit in a char, so at that size the cast wraps to 0
            // and the last entry is reached through the 0 case in state().
            states[i] = (char) (actualLength + 1);
            Pattern[] patterns = new Pattern[actualLength + 1];
            Arrays.fill(patterns, Patterns.EMPTY);
            System.arraycopy(actualStates, 0, patterns, 0, actualLength);
            actualStates = patterns;
            unsigned = actualLength + 1;
        }
        // If the character already had a slot, this overwrites its actualStates entry in place.
        actualStates[unsigned - 1] = pattern;
    }

    @Override
    public Pattern get(char c) {
        // The subtraction stays in char arithmetic, so a character below lowestCharacter wraps to
        // a large value that the states.length bound rejects (with lowest 'c', get('a') gives
        // 65534).
        char c1 = (char) (c - lowestCharacter);
        return c1 >= 0 && c1 < states.length ? state(c1) : Patterns.EMPTY;
    }

    private Pattern state(char c) {
        int unsigned = states[c];
        if (unsigned == 0) {
            // With a full 65536-entry array, a slot value of 0 refers to the last entry, matching
            // the wrapped index that put writes.
            if (actualStates.length == 65536) {
                return actualStates[65535];
            } else {
                return Patterns.EMPTY;
            }
        }
        return actualStates[unsigned - 1];
    }

    @Override
    public void copyInto(Pattern.Mutable mutable) {
        // Visits slots in ascending character order, so the receiver sees transitions sorted by
        // character, and skips slots with no transition.
        for (char c = 0; c < states.length; c++) {
            Pattern pattern = state(c);
            if (pattern != Patterns.EMPTY) {
                mutable.put((char) (lowestCharacter + c), pattern);
            }
        }
    }

}
