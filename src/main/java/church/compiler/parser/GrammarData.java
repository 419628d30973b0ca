/*
 * Bundles what parsing a language needs: its expression grammar, its lexer, the actions by rule
 * name that ExpressionCallback applies on reduction, and read for token text. getGrammarData
 * accepts only names ending in "church".
 */
package church.compiler.parser;

import church.compiler.expr.Expression;
import church.compiler.grammar.Grammar;
import church.compiler.regex.Lexer;

import java.util.Map;

public abstract class GrammarData {
    public Grammar expression;
    public Lexer lexer;
    public Map<String, GrammarData.InternalFunction> actions;
    public abstract void init();
    public abstract Expression read(LineCounter wsh, CharSequence seq);

    public static GrammarData getGrammarData(String resource) {
        if (resource.endsWith("church")) {
            return ChurchGrammarDelegate.data();
        } else {
            throw new RuntimeException("Unknown file type: " + resource);
        }
    }

    public interface InternalFunction {
        Expression of(Expression[] args);
    }
}
