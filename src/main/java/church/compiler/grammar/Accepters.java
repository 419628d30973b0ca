package church.compiler.grammar;

import church.compiler.regex.Pattern;
import church.compiler.regex.SingletonPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Accepters {

    /**
     * Whether a grammar can start with the terminal whose object is pattern, compared by identity.
     */
    static class Accepts extends Grammars.Base2 implements Grammars.Accepter {

        private Object pattern;
        /**
         * Grammars fixed for the current pattern; handed to fullReset when the pattern changes, so
         * results for one pattern are not used for another.
         */
        private List<MutableGrammar> computed = new ArrayList<>();

        public void setPattern(Object pattern) {
            // Identity comparison: an equal but distinct object still resets.
            if (this.pattern != pattern) {
                this.pattern = pattern;
                fullReset(computed);
            }
        }

        @Override
        public Boolean ofUnion2(Union union) {
            // g2 is visited only when g1 does not accept.
            return of(union.g1) ? true : of(union.g2);
        }

        @Override
        public Boolean ofConcatenation2(Concatenation concatenation) {
            // g2 counts only when g1 can derive the empty sequence.
            return of(concatenation.g1)
                ? true
                : ((concatenation.g1.containsEmptySequence()) && (of(concatenation.g2)));
        }

        @Override
        public Boolean ofTerminal(Terminal terminal) {
            return terminal.object == pattern;
        }

        @Override
        public Boolean ofEmpty(Empty empty) {
            return false;
        }

        @Override
        protected Boolean defaultValue() {
            return false;
        }

        @Override
        protected void fix(Collection<MutableGrammar> cycle) {
            computed.addAll(cycle);
            super.fix(cycle);
        }

        @Override
        public boolean accepts(Grammar grammar) {
            return iterate(grammar);
        }
    }

    public static final Accepts ACCEPTS = new Accepts();

    /**
     * Keyed by identity; an accepter stored here keeps its results across calls for the same
     * object.
     */
    static Map<Object, Accepts> accepters = new IdentityHashMap<>(100);

    static Accepts accepter(Object object) {
        Accepts accepter = accepters.get(object);
        if (accepter == null) {
            if (object instanceof Pattern) {
                Pattern pattern = (Pattern) object;
                // Objects other than a SingletonPattern, or one containing ")", "." or "@", get
                // their own cached accepter; all the rest share ACCEPTS.
                if (!(pattern instanceof SingletonPattern)
                    || pattern.contains(")")
                    || pattern.contains(".")
                    || pattern.contains("@")) {
                    accepter = new Accepts();
                    accepter.setPattern(object);
                    accepters.put(object, accepter);
                    return accepter;
                }
            }
            // ACCEPTS holds one pattern at a time, so its answer must be used before the next call
            // with another object.
            ACCEPTS.setPattern(object);
            accepter = ACCEPTS;
        }

        return accepter;
    }

    public static boolean accepts(Grammar grammar, Object object) {
        return accepter(object).accepts(grammar);
    }

    public static Grammar select2(Object c, Grammar g) {
        return Grammars.select(c, accepter(c)).of(g);
    }

    private static boolean oldAccepts(Object object, Grammar grammar) {
        ACCEPTS2.setPattern(object);
        return ACCEPTS2.accepts(grammar);
    }

    static final Accepts ACCEPTS2 = new Accepts();
}
