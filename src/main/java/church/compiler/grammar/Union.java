package church.compiler.grammar;

/**
 * Binary composite node; dispatch routes it to ofUnion.
 */
public final class Union extends Composite {

    public Union() {}

    public Union(Grammar g1, Grammar g2) {
        super(g1, g2);
    }

    @Override
    public <T> T dispatch(GrammarFunction<T> function) {
        return function.ofUnion(this);
    }
}
