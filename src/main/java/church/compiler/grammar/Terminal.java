package church.compiler.grammar;

/**
 * A leaf holding one object: it always has a non-empty match and never matches the empty sequence.
 */
public final class Terminal extends ImmutableGrammar {

    public final Object object;

    public Terminal(Object object) {
        this.object = object;
    }

    @Override
    public <T> T dispatch(GrammarFunction<T> function) {
        return function.ofTerminal(this);
    }

    @Override
    public boolean containsEmptySequence() {
        return false;
    }

    @Override
    public boolean containsNonEmptySequence() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
