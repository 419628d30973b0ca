/*
 * Models a pattern as a state, where get follows one character and copyInto replays each
 * transition into a receiver.
 */
package church.compiler.regex;

public interface Pattern {

    interface Mutable {

        void put(char key, Pattern pattern);

    }

    Pattern get(char c);

    boolean contains(CharSequence sequence);

    boolean containsEmptySequence();

    boolean containsNonEmptySequence();

    void copyInto(Mutable mutable);

    MutablePattern copy();

}
