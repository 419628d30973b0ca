/*
 * Turns source text into expressions one statement at a time, and after a syntax error reports the
 * location and skips to the next line. read builds a fresh parser for each statement from
 * parserFactory and runs DefaultParser.parse without requiring end of input, then continues from
 * the text that is left. ExpressionCallback receives the shifts and reductions, keeps a value
 * stack and sends each finished goal expression to an ExpressionStream. DefaultParser.parse clears
 * REACHED_GOAL and the callback sets it.
 */
package church.compiler.parser;

import church.compiler.expr.Expression;
import church.compiler.io.Files;
import church.compiler.io.Resource;
import church.compiler.regex.Patterns;
import church.compiler.regex.Token;
import church.compiler.util.Diagnostics;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ExpressionReader {
    private static final Logger LOG = LogManager.getLogger(ExpressionReader.class);
    private static final boolean PRINT_PARSING_STACK = false;
    public static boolean DEBUG = false;
    /**
     * When PARSING_JAVA is set, parse throws if it stops without a goal having been reduced.
     */
    public static boolean PARSING_JAVA = false;
    public static boolean REACHED_GOAL = false;
    /**
     * Stays null unless read(tail, Resource) was called, and recover then names the source
     * "Unknown source".
     */
    private Resource resource = null;
    private GrammarData grammarData;
    private LineCounter wsh;
    private Function<ExpressionStream, Parser> parserFactory;
    private boolean interactive;

    public ExpressionReader(GrammarData grammarData, LineCounter wsh, boolean interactive, Function<ExpressionStream, Parser> parserFactory) {
        this.grammarData = grammarData;
        this.wsh = wsh;
        this.interactive = interactive;
        this.parserFactory = parserFactory;
    }

    /**
     * Reports the failing token's span, which ends at the line counter's current character. It
     * then drops the text consumed since the statement began at i, plus the rest of that line, and
     * feeds the dropped line end to wsh so that line numbers stay right. Example: a statement
     * begun at 40 and failing at 52 drops 12 characters, then everything up to the next newline;
     * if no newline is left, the remaining text comes back as is.
     */
    private CharSequence recover(RecoverableException e, int i, CharSequence seq) {
        String message = e.getMessage();
        int j = wsh.getCurrentChar();
        String name = resource == null ? "Unknown source" : resource.getExternalForm();
        int length = e.token.characters.length();
        Interval location = new Interval(j - length, j);
        String s = Diagnostics.getLocationDescription(name, wsh, location);
        LOG.error(s + ": " + message);
        Diagnostics.showLocationDiagnosticArt(name, location);
        seq = seq.subSequence(j - i, seq.length());
        for (int k = 0; k < seq.length(); k++) {
            if (seq.charAt(k) == '\n') {
                CharSequence prefix = seq.subSequence(0, k + 1);
                seq = seq.subSequence(k + 1, seq.length());
                wsh.get(null, new Token(Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS, prefix)); // records the newline
                break;
            }
        }
        return seq;
    }

    public static DefaultParser getNonWhiteSpaceParser(GrammarData grammarData, LineCounter wsh, ExpressionStream next, String resource) {
        return DefaultParser.create(grammarData.expression, new ExpressionCallback(grammarData, wsh, next, resource));
    }

    /**
     * Each pass of the loop parses one statement with a new parser. Text made only of whitespace
     * or comments is handed over as one token and ends the loop. Returns tail as it was passed in.
     */
    public ExpressionStream read(ExpressionStream tail, CharSequence seq) {
        if (seq.length() != 0 && seq.charAt(seq.length() - 1) != '\n')
            seq = seq + "\n"; // a last line without its newline still ends its statement
        if (interactive)
            System.out.print("> ");
        while (seq.length() != 0) {

            Parser parser = parserFactory.apply(tail);

            if (Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS.contains(seq)) {
                parser.get(Patterns.read(grammarData.lexer, seq));
                break;
            }

            // Where this statement begins, so recover can tell how much text the failed parse
            // consumed.
            int i = wsh.getCurrentChar();
            try {
                seq = DefaultParser.parse(grammarData.lexer, parser, seq, false);
            } catch(RecoverableException e) {
                seq = recover(e, i, seq);
            }
            if (interactive)
                System.out.print("> ");
        }
        return tail;
    }

    public ExpressionStream read(ExpressionStream tail, Resource resource) {
        this.resource = resource;
        return read(tail, Files.fromStream(resource.getInputStream()));
    }

    /**
     * Collects goals into a list and returns the first; if none was emitted, xs.get(0) throws
     * IndexOutOfBoundsException.
     */
    public static Expression toExpression(LineCounter wsh, GrammarData grammarData, CharSequence seq) {
        List<Expression> xs = new ArrayList<>();
        ExpressionStream tail = ExpressionStreams.getExpressionStream(xs);
        ExpressionCallback callback = new ExpressionCallback(grammarData, wsh, tail, "Unknown source");

        DefaultParser.parse(grammarData.lexer, grammarData.expression, callback, seq, false);
        return xs.get(0);
    }

    /**
     * Builds expressions on a stack: a shift pushes a token's value, and a reduce replaces the top
     * values with the result of the rule's action.
     */
    public static class ExpressionCallback implements DefaultParser.Callback {
        private final List<Expression> stack = new ArrayList<>();
        private final GrammarData grammarData;
        private final LineCounter wsh;
        private ExpressionStream stream;

        public ExpressionCallback(GrammarData grammarData, LineCounter wsh, ExpressionStream stream, String resource) {
            if (DEBUG)
                LOG.info("Creating ExpressionCallback for: " + resource);
            this.grammarData = grammarData;
            this.wsh = wsh;
            this.stream = stream;
        }

        @Override
        public DefaultParser.Callback shift(CharSequence seq) {
            if (DEBUG)
                LOG.info("Shift: " + seq);
            stack.add(grammarData.read(wsh, seq));
            return this;
        }

        /**
         * Removes the top rule.length values in their original order, e.g. stack [a,b,c,d] with
         * length 3 gives [b,c,d] and leaves [a].
         */
        private Expression[] getArgs(DefaultParser.Rule rule) {
            final int j = stack.size();
            final List<Expression> subList = stack.subList(j - rule.length, j);
            Expression[] args = subList.toArray(new Expression[]{});
            subList.clear();
            return args;
        }

        @Override
        public DefaultParser.Callback reduce(DefaultParser.Rule rule) {
            if (DEBUG)
                LOG.info("Reduce: " + rule);

            GrammarData.InternalFunction action = grammarData.actions.get(rule.name);
            if (action == null)
                throw new RuntimeException("No action defined for: " + rule);

            final Expression x = action.of(getArgs(rule));
            stack.add(x);

            // A goal reduction emits the bottom entry of the stack, which is the oldest value not
            // yet emitted.
            if (rule.name.equals("goal")) {
                final Expression y = stack.remove(0);
                REACHED_GOAL = true;
                if (DEBUG)
                    LOG.info("Reached goal; emitting: " + y);
                stream = stream.add(y);
            }
            return this;
        }

        @Override
        public String toString() {
            return stack.toString();
        }
    }
}
