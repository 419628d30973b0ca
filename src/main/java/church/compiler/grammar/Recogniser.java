package church.compiler.grammar;

import church.compiler.regex.Lexer;
import church.compiler.regex.Pattern;
import church.compiler.regex.Patterns;
import church.compiler.regex.Token;

public class Recogniser {

    private Grammar g;
    private Lexer lexer;
    private Callback callback;

    Automaton automaton;

    public Recogniser(Grammar g, Callback callback, int maxNumberOfStates) {
        this.g = g;
        this.lexer = Grammars.getLexer(g);
        this.callback = callback;
        this.automaton = new Automaton(maxNumberOfStates);
    }

    public Recogniser(Grammar g, Callback callback) {
        // Default automaton limit of 10000 states.
        this(g, callback, 10000);
    }

    public void clearInternCache() {}

    public static interface Callback {
        Grammar read(CharSequence characters, Pattern type, Grammar g, Grammar newg);
    }

    /**
     * Keeps error messages short: the first 20 characters plus "..."; shorter text is returned
     * unchanged.
     */
    public static CharSequence precis(CharSequence sequence) {
        return sequence.length() < 20 ? sequence : sequence.subSequence(0, 20) + "...";
    }

    private static final boolean PRINT_ATS = false;

    /**
     * Feeds input one token at a time through the callback. Throws on a token the grammar cannot
     * take, or when input ends before the grammar accepts the empty sequence.
     */
    public void recognise(CharSequence sequence) {
        Grammar g = this.g;
        int line = 1;
        // The body runs at least once, so even empty input reads one token.
        do {
            Token token = Patterns.read(lexer, sequence);
            Pattern type = token.type;
            CharSequence characters = token.characters;

            sequence = sequence.subSequence(
                characters.length(), sequence.length());

            automaton.size();

            // Whitespace, newlines and comments never reach the callback; they only advance the
            // line count used in error messages.
            if (type != Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS) {
                g = callback.read(characters, type, g, automaton.select(type, g));
            } else {
                for (int index = 0; index < characters.length(); index++) {
                    if (characters.charAt(index) == '\n') {
                        line++;
                    }
                }
            }

            // The reported line is where this token starts, since newlines are counted only in
            // whitespace tokens.
            if (g == Grammars.EMPTY) {
                throw new RuntimeException(
                    "Unexpected token " + "\"" + characters + "\""
                        + " on line " + line
                        + " before " + "\"" + precis(sequence) + "\""
                );
            }
        } while (! (sequence.length() == 0));

        // The remaining grammar must accept the empty sequence, otherwise the input stopped part
        // way through a construct.
        if (!g.containsEmptySequence()) {
            throw new RuntimeException("Premature end of input");
        }
    }
}
