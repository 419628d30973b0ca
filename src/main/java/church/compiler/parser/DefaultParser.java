/*
 * Parses a token stream by keeping several candidate states at once, each holding what remains of
 * the grammar after the tokens so far and a list of actions not yet run. create rewrites the
 * grammar so each sequence in a named grammar ends with an ESCAPE terminal followed by a marker
 * terminal carrying a Rule, which makes a reduction an ordinary terminal in the grammar. Each
 * token advances every state with CACHE.select and owes a SHIFT. applyActions then follows the
 * escape-and-marker paths to branch states that owe a REDUCE, and flush runs only the actions that
 * all remaining states share. Token text waits in a queue, shared by the parser instances that
 * follow one another, until a SHIFT hands it to the Callback.
 */
package church.compiler.parser;

import church.compiler.grammar.Automaton;
import church.compiler.grammar.Concatenation;
import church.compiler.grammar.Empty;
import church.compiler.grammar.Grammar;
import church.compiler.grammar.GrammarFunction;
import church.compiler.grammar.Grammars;
import church.compiler.grammar.MutableGrammar;
import church.compiler.grammar.Selections;
import church.compiler.grammar.Terminal;
import church.compiler.grammar.Union;
import church.compiler.regex.Lexer;
import church.compiler.regex.Pattern;
import church.compiler.regex.Patterns;
import church.compiler.regex.Token;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DefaultParser implements Parser {
    private static final Logger LOG = LogManager.getLogger(DefaultParser.class);
    /**
     * Wall-clock milliseconds spent in CACHE.select; accepts and get add to it.
     */
    public static long CPU = 0;

    /**
     * ESCAPE marks that the next terminal is a rule marker rather than input, and selecting
     * ESCAPE_PATTERN leaves only the paths through such markers.
     */
    private static final Pattern ESCAPE_PATTERN = Patterns.intern(Patterns.pattern("@"));
    private static final Grammar ESCAPE = Grammars.terminal(ESCAPE_PATTERN, "@");
    /**
     * One Automaton is shared by every parser instance, and every derivative below goes through
     * its select.
     */
    private static Automaton CACHE = new Automaton(10000);
    /**
     * Reports whether some first terminal of a grammar is something other than ESCAPE. A union
     * checks either side, and a concatenation looks at its second part only when its first part
     * can be empty.
     */
    private static Grammars.Base2 HAS_NON_ACTION_PREFIXES = new Grammars.Base2() {
        @Override
        public Boolean ofUnion2(Union g) {
            return of(g.g1) || of(g.g2);
        }
        @Override
        public Boolean ofConcatenation2(Concatenation g) {
            return of(g.g1) || (g.g1.containsEmptySequence() && of(g.g2));
        }
        @Override
        public Boolean ofTerminal(Terminal g) {
            return g != ESCAPE;
        }
        @Override
        public Boolean ofEmpty(Empty g) {
            return false;
        }
        @Override
        protected Boolean defaultValue() {
            return false;
        }
    };

    /**
     * True when the state may end here or can read a real token next; applyActions keeps only such
     * states.
     */
    private static boolean hasNonActionPrefixes(Grammar g) {
        if (g.containsEmptySequence()) return true;
        return HAS_NON_ACTION_PREFIXES.iterate(g);
    }

    /**
     * Scratch list filled by PREFIXES; prefixes copies it and clears it after each walk.
     */
    private static Collection<Terminal> result = new ArrayList<>();
    /**
     * Collects the first terminals of a grammar into result without duplicates, using the same
     * concatenation rule as HAS_NON_ACTION_PREFIXES.
     */
    private static Grammars.Base0 PREFIXES = new Grammars.Base0<Void>() {
        @Override
        protected void resolve(MutableGrammar g) {
            g.dispatch(this);
        }

        @Override
        protected Void value(MutableGrammar g) {
            return null;
        }

        @Override
        public Void ofUnion(Union g) {
            of(g.g1);
            of(g.g2);
            return null;
        }

        @Override
        public Void ofConcatenation(Concatenation g) {
            of(g.g1);
            if (g.g1.containsEmptySequence())
                of(g.g2);
            return null;
        }

        @Override
        public Void ofTerminal(Terminal g) {
            if (!result.contains(g)) {
                result.add(g);
            }
            return null;
        }

        @Override
        public Void ofEmpty(Empty g) {
            return null;
        }
    };

    /**
     * Returns the distinct first terminals of g and resets the visitor, so the next call starts
     * its walk afresh.
     */
    private static Collection<Terminal> prefixes(Grammar g) {
        PREFIXES.of(g);
        ArrayList<Terminal> r = new ArrayList<>(result);
        result.clear();
        PREFIXES.reset();
        return r;
    }

    /**
     * Each parser instance has one SHIFT object, shared by every state advanced in the same get
     * step, so flush's identity test sees it as common to them.
     */
    private Action SHIFT = new Action() {
        @Override
        public Parser perform() {
            return shift();
        }

        @Override
        public String toString() {
            return "SHIFT";
        }
    };
    /**
     * Builds a new action on each call, so two REDUCE entries match in flush only when both were
     * copied from the same ancestor state's list.
     */
    private Action REDUCE(final Rule n) {
        return new Action() {
            @Override
            public Parser perform() {
                return reduce(n);
            }

            @Override
            public String toString() {
                return "REDUCE(" + n + ")";
            }
        };
    }

    private final Collection<GrammarStore> grammars;
    private final Callback callback;
    /**
     * Token texts read but not yet shifted, oldest first; this same list passes to every parser
     * derived through get.
     */
    private final List<CharSequence> queue;
    
    private DefaultParser(Collection<GrammarStore> grammars, Callback callback, List<CharSequence> queue) {
        this.grammars = grammars;
        this.callback = callback;
        this.queue = queue;
    }

    private DefaultParser(Collection<GrammarStore> grammars, Callback callback) {
        this(grammars, callback, new ArrayList<CharSequence>());
    }

    /**
     * Rewrites g with addRules and starts from a single state that owes no actions, with an empty
     * queue.
     */
    public static DefaultParser create(Grammar g, Callback callback) {
        g = addRules(g);
        Collection<GrammarStore> grammars = Collections.singletonList(new GrammarStore(g, Collections.<Action>emptyList()));
        return new DefaultParser(grammars, callback);
    }

    /**
     * True when any state could end here; parse stops on this.
     */
    @Override
    public boolean containsEmptySequence() {
        for (GrammarStore grammar : grammars) {
            if (grammar.g.containsEmptySequence())
                return true;
        }
        return false;
    }

    @Override
    public boolean containsNonEmptySequence() {
        for (GrammarStore grammar : grammars) {
            if (grammar.g.containsNonEmptySequence())
                return true;
        }
        return false;
    }

    /**
     * True when every state is empty, and also when no state remains; parse then reports an
     * unexpected token.
     */
    @Override
    public boolean isEmpty() {
        for (GrammarStore grammar : grammars) {
            if (!grammar.g.isEmpty())
                return false;
        }
        return true;
    }

    public <T> T dispatch(GrammarFunction<T> f) {
        throw new RuntimeException("oof");
    }

    /**
     * Copies xs before adding, so states that branch from one parent never share a list that
     * grows.
     */
    private static <T> List<T> append(List<T> xs, T x) {
        List<T> r = new ArrayList<>(xs);
        r.add(x);
        return r;
    }

    /**
     * Explores reductions round by round. For each state, the part after ESCAPE is split by each
     * marker terminal that can start it, and each non-empty remainder becomes a new state that
     * owes that REDUCE. A state that can read input or end goes into the result and is still
     * expanded, so one state can give both a shift-ready variant and reduced variants. The loop
     * ends on a round that makes no new states.
     */
    private Collection<GrammarStore> applyActions(Collection<GrammarStore> grammars0) {
        Collection<GrammarStore> grammars = grammars0, grammarsDone = new ArrayList<>();
        while (!grammars.isEmpty()) {
            Collection<GrammarStore> grammarsNext = new ArrayList<>();
            for (GrammarStore grammar : grammars) {
                if (hasNonActionPrefixes(grammar.g)) {
                    grammarsDone.add(grammar);
                }

                Grammar mask = CACHE.select(ESCAPE_PATTERN, grammar.g);
                if (mask.containsNonEmptySequence()) {
                    for (Terminal g : prefixes(mask)) {
                        Object p = g.object;
                        // Selecting the marker's Rule object leaves what follows that reduction.
                        Grammar q = CACHE.select(p, mask);
                        if (!Selections.isEmpty(q)) {
                            grammarsNext.add(new GrammarStore(q, append(grammar.s, REDUCE((Rule) g.object))));
                        }
                    }
                }
            }
            grammars = grammarsNext;
        }
        return grammarsDone;
    }

    /**
     * Counts the leading positions where every list holds the identical Action object, stopping at
     * the shortest list. For [A,B,C] and [A,B,D] it returns 2, and for [A,B] and [A] it returns 1.
     * At least one list must be given.
     */
    private static int longestCommonPrefix(List<List<Action>> as) {
        for (int i = 0; i < as.get(0).size(); i++) {
            Action a = as.get(0).get(i);
            for (int j = 1; j < as.size(); j++) {
                if (i == as.get(j).size() || a != as.get(j).get(i)) {
                    return i;
                }
            }
        }
        return as.get(0).size();
    }

    /**
     * Runs, in order, the actions every state agrees on, then keeps each state with only the tail
     * that is not agreed; with no states it does nothing. Example: lists [S,R1] and [S,R2] run S
     * once and leave [R1] and [R2].
     */
    private static Collection<GrammarStore> flush(Collection<GrammarStore> grammars0) {
        if (grammars0.size() == 0) return grammars0;

        final List<List<Action>> as = new ArrayList<>();
        for (GrammarStore grammar : grammars0) {
            as.add(grammar.s);
        }

        int n = longestCommonPrefix(as);
        // Running the first list's prefix is enough, because the prefix check found the same
        // objects in every list.
        for (Action action : as.get(0).subList(0, n)) {
            action.perform();
        }

        Collection<GrammarStore> grammars = new ArrayList<>();
        for (GrammarStore grammar : grammars0) {
            // These subList views are never changed later, because append copies a list before
            // adding to it.
            grammars.add(new GrammarStore(grammar.g, grammar.s.subList(n, grammar.s.size())));
        }

        return grammars;
    }

    /**
     * Pairs what remains of a grammar with the actions still owed for reaching it.
     */
    private static class GrammarStore {
        public final Grammar g;
        public final List<Action> s;

        public GrammarStore(Grammar g, List<Action> s) {
            this.g = g;
            this.s = s;
        }

        @Override
        public String toString() {
            return "GrammarStore: " + g + ", " + s;
        }
    }

    /**
     * True if any state can read a token of this pattern; the parser is left unchanged.
     */
    @Override
    public boolean accepts(Pattern pattern) {
        for (GrammarStore grammar : grammars) {
            long cpu = System.currentTimeMillis();
            Grammar p = CACHE.select(pattern, grammar.g);
            CPU += System.currentTimeMillis()- cpu;
            if (!Selections.isEmpty(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances every state by the pattern, dropping the ones that cannot read it and adding a
     * SHIFT to the rest, then expands reductions and runs the agreed actions. Returns a new parser
     * with the same callback and queue; if no state survives, the result isEmpty.
     */
    public DefaultParser get(Pattern pattern) {
        Collection<GrammarStore> grammars = new ArrayList<>();
        for (GrammarStore grammar : this.grammars) {
            long cpu = System.currentTimeMillis();
            Grammar p = CACHE.select(pattern, grammar.g);
            CPU += System.currentTimeMillis() - cpu;
            if (!Selections.isEmpty(p)) {
                grammars.add(new GrammarStore(p, append(grammar.s, SHIFT)));
            }
        }
        grammars = applyActions(grammars);
        grammars = flush(grammars);
        return new DefaultParser(grammars, callback, queue);
    }

    @Override
    public Parser get(Token t) {
        queue.add(t.characters);
        return this.get(t.type);
    }

    /**
     * Hands the oldest queued text to the callback; SHIFTs run in token order, so each one meets
     * its own token.
     */
    public Parser shift() {
        callback.shift(queue.remove(0));
        return this;
    }

    public Parser reduce(Rule r) {
        callback.reduce(r);
        return this;
    }

    /**
     * Reads tokens until the parser accepts; when isEOF is set, the whole
     * sequence must be consumed first. Returns the unread rest.
     */
    public static CharSequence parse(Lexer lexer, Parser parser, CharSequence seq, boolean isEOF) {
        // Cleared so that the PARSING_JAVA check below sees only a goal reduced during this call.
        ExpressionReader.REACHED_GOAL = false;
        while (true) {
            Token t = Patterns.read(lexer, seq);
            if (ExpressionReader.DEBUG)
                LOG.info("Read: " + t);
            seq = seq.subSequence(t.characters.length(), seq.length());
            parser = parser.get(t);
            // Acceptance is checked before the error cases, so a token that completes the input at
            // its very end returns instead of counting as a premature end.
            if (parser.containsEmptySequence() && (!isEOF || seq.length() == 0)) {
                if (ExpressionReader.DEBUG)
                    LOG.info("Exiting");
                if (ExpressionReader.PARSING_JAVA && !ExpressionReader.REACHED_GOAL) {
                    LOG.error("Failed to reach goal -- ambiguous grammar?");
                    throw new UnsupportedOperationException();
                }
                return seq;
            }
            // Otherwise the input ran out before the parser could stop, or no state could read
            // this token.
            if (seq.length() == 0) {
                throw new RecoverableException("Premature end of input", t);
            } else if (parser.isEmpty()) {
                throw new RecoverableException("Unexpected token: '" + t.characters + "'", t);
            }
        }
    }

    public static CharSequence parse(Lexer lexer, Grammar grammar, Callback callback, CharSequence seq, boolean isEOF, LineCounter wsh) {
        // Wraps a fresh parser for the grammar with whitespace handling, and wsh tracks lines.
        return parse(lexer, Parsers.getWhiteSpaceAwareParser(create(grammar, callback), wsh), seq, isEOF);
    }
    public static CharSequence parse(Lexer lexer, Grammar grammar, Callback callback, CharSequence seq, boolean isEOF) {
        // A new LineCounter means positions count from the start of seq.
        return parse(lexer, grammar, callback, seq, isEOF, new LineCounter());
    }

    static CharSequence parse(Grammar grammar, Callback callback, CharSequence seq) {
        // Takes the lexer from the grammar and requires all of seq to be consumed.
        return parse(Grammars.getLexer(grammar), grammar, callback, seq, true);
    }

    /**
     * Receives parse events in order: shift gets each token's text, and reduce gets a rule whose
     * arguments are the last length values produced.
     */
    public interface Callback {
        Callback shift(CharSequence token);
        Callback reduce(Rule r);
    }

    private interface Action {
        Parser perform();
    }

    private static Grammar addRules2(Grammar g) {
        return new Grammars.Copy() {
            @Override
            public Grammar ofConcatenation(Concatenation g0) {
                Concatenation g1 = new Concatenation();
                visited.put(g0, g1);

                List<Grammar> gs = Grammars.toList(g0);
                List<Grammar> hs = new ArrayList<>();
                for (Grammar gx : gs) {
                    hs.add(of(gx));
                }
                hs.add(ESCAPE);
                hs.add(new Terminal(new String()));
                g0 = (Concatenation) Grammars.append(hs.toArray(new Grammar[]{}), false);

                return g1.init(g0.g1, g0.g2);
            }
        }.of(g);
    }

    /**
     * Copies g, adding ESCAPE and a marker terminal holding Rule(name, count) after the last
     * element of each sequence inside a named grammar. The count starts at 1 when a named grammar
     * is entered and grows by one per nested concatenation, so a named sequence a b c, built as
     * a(b c), gets <name.3> after c. A named part inside a sequence counts as one element and gets
     * its own markers.
     */
    private static Grammar addRules(Grammar g) {
        return new Grammars.Copy() {
            private String name;
            private int argCount;
            private int calls = 0;

            // Throws once more than 100 named grammars are open when entering a named one, or more
            // than 110 when entering any. Around a named grammar, name and argCount are saved and
            // restored, so the markers inside it use the innermost name and a fresh count.
            @Override
            public Grammar of(Grammar g0) {
                String name = Grammars.getGivenName(g0);
                if ((calls > 100 && name != null) || calls > 110) {
                    throw new RuntimeException("Grammar: " + (name == null ? g0: name) + " defines an infinite sequence.");
                } else {
                    if (name == null) {
                        return super.of(g0);
                    } else {
                        String savedName = this.name;
                        int saveArgCount = this.argCount;
                        this.name = name;
                        this.argCount = 1;
                        calls++;
                        Grammar g1 = super.of(g0);
                        calls--;
                        this.name = savedName;
                        this.argCount = saveArgCount;
                        return g1;
                    }
                }
            }

            @Override
            public Grammar ofConcatenation(Concatenation g0) {
                // The count is raised before the right side is copied, so it reaches the chain's
                // end first; the left side is then copied and the count is restored.
                argCount++;
                Concatenation g1 = new Concatenation();
                // Registered in visited before recursing, so a reference back to g0 met during the
                // copy can map to g1.
                visited.put(g0, g1);

                Grammar g_2 = of(g0.g2);
                // Only the last link gets a marker: its right side is either not a concatenation
                // or a named one, which counts as a single element.
                if (!(g0.g2 instanceof Concatenation) || Grammars.getGivenName(g0.g2) != null) {
                    Rule n = new Rule(name, argCount);
                    Terminal t = new Terminal(n);
                    Grammars.setName(t, n.toString());

                    g_2 = new Concatenation(g_2, new Concatenation(ESCAPE, t));
                }
                Grammar g_1 = of(g0.g1);

                argCount--;

                return g1.init(g_1, g_2);
            }
        }.of(g);
    }

    /**
     * Identifies a reduction by the name used to find its action and the number of stack values it
     * consumes.
     */
    public static class Rule {
        public final String name;
        public final int length;
        public Rule(String name, int length) {
            this.name = name.intern();
            this.length = length;
        }

        @Override
        public String toString() {
            return "<" + name + "." + length + ">";
        }
    }
}
