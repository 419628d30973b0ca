/*
 * Holds at most one transition: a single character and the pattern it leads to, plus an
 * empty-sequence flag. A nextState of Patterns.EMPTY means no transition yet; get then returns
 * EMPTY for every character and copyInto reports nothing.
 */
package church.compiler.regex;

public class SingletonPattern extends AbstractPattern implements MutablePattern {

    private boolean containsEmptySequence;

    private char character;

    private Pattern nextState = Patterns.EMPTY;

    public SingletonPattern(char character, Pattern nextState, boolean containsEmptySequence) {
        this.character = character;
        this.nextState = nextState;
        this.containsEmptySequence = containsEmptySequence;
    }

    public SingletonPattern(boolean containsEmptySequence) {
        this.containsEmptySequence = containsEmptySequence;
    }

    public SingletonPattern(SingletonPattern pattern) {
        // The new instance shares nextState with the given pattern.
        this(pattern.character, pattern.nextState, pattern.containsEmptySequence);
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
        // Reports true even while nextState is still EMPTY.
        return true;
    }

    @Override
    public Pattern get(char c) {
        return c == character ? nextState : Patterns.EMPTY;
    }

    @Override
    public void copyInto(Mutable mutable) {
        if (nextState == Patterns.EMPTY) {
            return;
        }
        mutable.put(character, nextState);
    }

    @Override
    public void put(char character, Pattern nextState) {
        // Once a transition is set, putting a different character throws. Putting the same
        // character replaces its target, EMPTY included, and an empty state accepts any character.
        if (this.nextState != Patterns.EMPTY) {
            if (character != this.character) {
                throw new RuntimeException("oofala");
            }
        }
        this.character = character;
        this.nextState = nextState;
    }

    @Override
    public MutablePattern copy() {
        // The copy shares nextState with this instance.
        return new SingletonPattern(character, nextState, containsEmptySequence);
    }

}
