package church.compiler.regex;

import java.util.Arrays;

public class DefaultPattern2 extends AbstractPattern implements MutablePattern {

    public static byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static Pattern[] EMPTY_PATTERN_ARRAY = new Pattern[0];

    private byte[] states = EMPTY_BYTE_ARRAY;

    private Pattern[] actualStates = EMPTY_PATTERN_ARRAY;

    private char lowestCharacter;

    private boolean containsEmptySequence;

    public DefaultPattern2(boolean containsEmptySequence) {
        this.containsEmptySequence = containsEmptySequence;
    }

    @Override
    public MutablePattern copy() {
        DefaultPattern2 result = new DefaultPattern2(containsEmptySequence);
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
        return states.length != 0;
    }

    @Override
    public void put(char lowestCharacter, Pattern pattern) {
        if (pattern == Patterns.EMPTY) {
            return;
        }
        int length = states.length;
        if (length == 0) {
            this.lowestCharacter = lowestCharacter;
        }
        int i = lowestCharacter - this.lowestCharacter;
        if (i < 0) {
            byte[] patterns = new byte[length - i];
            System.arraycopy(states, 0, patterns, -i, length);
            states = patterns;
            this.lowestCharacter = lowestCharacter;
            i = 0;
        } else if (i >= length) {
            byte[] patterns = new byte[i + 1];
            System.arraycopy(states, 0, patterns, 0, length);
            states = patterns;
        }
        int unsigned = unsigned(states[i]);
        if (unsigned == 0) {
            int actualLength = actualStates.length;
            if (actualLength == 256) {
                actualStates[255] = pattern;
                return;
            }
            states[i] = (byte) (actualLength + 1);
            Pattern[] patterns = new Pattern[actualLength + 1];
            Arrays.fill(patterns, Patterns.EMPTY);
            System.arraycopy(actualStates, 0, patterns, 0, actualLength);
            actualStates = patterns;
            unsigned = actualLength + 1;
        }
        actualStates[unsigned - 1] = pattern;
    }

    @Override
    public Pattern get(char c) {
        char c1 = (char) (c - lowestCharacter);
        return c1 >= 0 && c1 < states.length ? state(c1) : Patterns.EMPTY;
    }

    private int unsigned(byte b) {
        return b < 0 ? 256 + b : b;
    }

    private Pattern state(char c) {
        int unsigned = unsigned(states[c]);
        if (unsigned == 0) {
            if (actualStates.length == 256) {
                return actualStates[255];
            } else {
                return Patterns.EMPTY;
            }
        }
        return actualStates[unsigned - 1];
    }

    @Override
    public void copyInto(Pattern.Mutable mutable) {
        for (char c = 0; c < states.length; c++) {
            Pattern pattern = state(c);
            if (pattern != Patterns.EMPTY) {
                mutable.put((char) (lowestCharacter + c), pattern);
            }
        }
    }

}
