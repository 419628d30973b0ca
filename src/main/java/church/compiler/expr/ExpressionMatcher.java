/*
 * Matches expressions against patterns written as ordinary expressions in which certain symbols
 * act as wildcards. The pattern and the candidate are walked together; wherever a wildcard symbol
 * meets a subexpression that the AtomicMatcher accepts, that subexpression is appended to a shared
 * list. On success, the list holds the captured subexpressions in visiting order, function before
 * argument and lambda variable before body. Any mismatch discards the list and returns an empty
 * one. The public patterns describe grammar shapes that other code can test with match0.
 */
package church.compiler.expr;

import church.compiler.parser.ChurchGrammarDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ExpressionMatcher {

    private static final String EXPRESSION = "_";
    private static final String CONSTANT = "CONSTANT";
    private static final String SYMBOL = "SYMBOL";
    private static final String APPLICATION = "APPLICATION";
    private static final String LAMBDA = "LAMBDA";
    private static final String MANY = "MANY";

    /**
     * The wildcard symbols are ordinary symbols; DEFAULT_MATCHER treats them as wildcards only
     * because their names are keys in MATCHING_SYMBOL_TO_TYPE.
     */
    private static final Expression ANY_EXPRESSION = Symbol.get(EXPRESSION);
    public static final Expression ANY_CONSTANT = Symbol.get(CONSTANT);
    public static final Expression ANY_SYMBOL = Symbol.get(SYMBOL);
    private static final Expression ANY_APPLICATION = Symbol.get(APPLICATION);
    public static final Expression ANY_LAMBDA = Symbol.get(LAMBDA);
    public static final Expression ANY_MANY = Symbol.get(MANY);
    public static final Expression VISITOR_LITERAL_EXP = Expressions.application(ChurchGrammarDelegate.VISITOR_LITERAL_SYMBOL, ANY_MANY);
    public static final Expression VISITOR_LITERAL_EXP_GET = Expressions.application(ChurchGrammarDelegate.DOT_SYMBOL, VISITOR_LITERAL_EXP, ChurchGrammarDelegate.VISITORS_VISIT_METHOD_SYMBOL, ANY_SYMBOL);
    public static final Expression MAP_ENTRY = Expressions.function(ANY_CONSTANT, ANY_EXPRESSION);

    public static final Expression COMMA_EXP_EXP     = Expressions.application(ChurchGrammarDelegate.COMMA_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression DOT_EXP_EXP       = Expressions.application(ChurchGrammarDelegate.DOT_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression TYPE_DEFINITION   = Expressions.application(ChurchGrammarDelegate.TYPE_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression IF_EXP            = Expressions.application(ChurchGrammarDelegate.IF_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression BLOCK_EXP         = Expressions.application(ChurchGrammarDelegate.BLOCK_SYMBOL, ANY_EXPRESSION);
    public static final Expression SEQUENCE_PAIR     = Expressions.application(ChurchGrammarDelegate.SEQUENCE_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression ARRAY_GET         = Expressions.application(ChurchGrammarDelegate.ARRAY_GET_METHOD, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression COLLECTIONS_GET   = Expressions.application(ChurchGrammarDelegate.COLLECTIONS_GET_METHOD, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression DEFINE_EXP        = Expressions.application(ChurchGrammarDelegate.DEFINE_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION);
    public static final Expression IMPORT_STATEMENT  = Expressions.application(ChurchGrammarDelegate.IMPORT_SYMBOL, ANY_EXPRESSION);
    public static final Expression ASSERT_STATEMENT  = Expressions.application(ChurchGrammarDelegate.ASSERT_SYMBOL, ANY_EXPRESSION);
    public static final Expression DOT_EXP_SYMBOL    = Expressions.application(ChurchGrammarDelegate.DOT_SYMBOL, ANY_EXPRESSION, ANY_SYMBOL);

    public static final Expression VARIABLE_DEFINITION =
            Expressions.application(ChurchGrammarDelegate.DEFINE_SYMBOL, ANY_SYMBOL, ANY_EXPRESSION);

    public static final Expression GENERIC_FUNCTION_DEFINITION1 =
            Expressions.application(ChurchGrammarDelegate.DEFINE_GENERIC_FUNCTION_SYMBOL, ANY_EXPRESSION, VARIABLE_DEFINITION);

    public static final Expression GENERIC_FUNCTION_DEFINITION3 =
            Expressions.application(ChurchGrammarDelegate.DEFINE_GENERIC_FUNCTION_SYMBOL, ANY_EXPRESSION, DEFINE_EXP);

    public static final Expression SEQUENCE_BINDING_PAIR =
            Expressions.application(ChurchGrammarDelegate.SEQUENCE_SYMBOL, VARIABLE_DEFINITION, ANY_EXPRESSION);

    public static final Expression UNARY_FUNCTION_APPLICATION =
            Expressions.application(ANY_SYMBOL, ANY_EXPRESSION);

    public static final Expression BINARY_FUNCTION_APPLICATION =
            Expressions.application(ANY_SYMBOL, ANY_EXPRESSION, ANY_EXPRESSION);

    /**
     * Here the function position must itself be an Application rather than a symbol.
     */
    public static final Expression SUPER_BINARY_FUNCTION_APPLICATION =
            Expressions.application(ANY_APPLICATION, ANY_EXPRESSION, ANY_EXPRESSION);


    public interface AtomicMatcher {
        boolean matches(String symbol, Expression todo);
    }

    /**
     * Maps each wildcard name to the class a captured expression must be an instance of; "_" maps
     * to Expression and so accepts any non-null expression.
     */
    private static Map<String, Class<?>> MATCHING_SYMBOL_TO_TYPE = new HashMap<>();

    static {
        MATCHING_SYMBOL_TO_TYPE.put(EXPRESSION, Expression.class);
        MATCHING_SYMBOL_TO_TYPE.put(SYMBOL, Symbol.class);
        MATCHING_SYMBOL_TO_TYPE.put(CONSTANT, Constant.class);
        MATCHING_SYMBOL_TO_TYPE.put(APPLICATION, Application.class);
        MATCHING_SYMBOL_TO_TYPE.put(LAMBDA, Lambda.class);
        MATCHING_SYMBOL_TO_TYPE.put(MANY, Many.class);
    }

    public static final AtomicMatcher DEFAULT_MATCHER = (s, expression) -> {
        // Names not in the map give null, so the symbol is compared literally.
        Class<?> c = MATCHING_SYMBOL_TO_TYPE.get(s);
        return c != null && c.isInstance(expression);
    };

    public static List<Expression> match0(Expression pattern, Expression todo) {
        return match(DEFAULT_MATCHER, pattern, todo);
    }

    public static List<Expression> match(AtomicMatcher matcher, Expression pattern, Expression todo) {
        // One list is shared by every recursive step, which keeps captures in visiting order
        // across the whole tree.
        List<Expression> bindings = new ArrayList<>();

        // The anonymous object lets the visitor below recurse through its match method while also
        // seeing matcher and bindings.
        return new Object() {
            public boolean match(Expression pattern, Expression todo) {
                return pattern.accept(new Expressions.AbstractVisitor<Boolean>() {
                    @Override
                    public Boolean of(Constant constant) {
                        // Constants match only constants with an equal value; types and origins
                        // are ignored.
                        if (todo instanceof Constant) {
                            Constant constantTodo = (Constant) todo;
                            return Objects.equals(constant.value, constantTodo.value);
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public Boolean of(Symbol symbol) {
                        // The wildcard test comes first, so a wildcard symbol captures even
                        // another symbol of the same name.
                        if (matcher.matches(symbol.name, todo)) {
                            bindings.add(todo);
                            return true;
                        } else {
                            return symbol.equals(todo);
                        }
                    }

                    @Override
                    public Boolean of(Lambda lambda) {
                        if (todo instanceof Lambda) {
                            Lambda lambdaTodo = (Lambda) todo;
                            // && short-circuits, so after a failed variable match the body is not
                            // visited; the partial bindings are dropped because a failed match
                            // returns an empty list.
                            return match(lambda.var, lambdaTodo.var) && match(lambda.exp, lambdaTodo.exp);
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public Boolean of(Application application) {
                        if (todo instanceof Application) {
                            Application applicationTodo = (Application) todo;
                            // The function is matched before the argument, which fixes the order
                            // in which captures appear.
                            return match(application.fun, applicationTodo.fun) && match(application.arg, applicationTodo.arg);
                        } else {
                            return false;
                        }
                    }
                });
            }

        }.match(pattern, todo) ? bindings : Collections.emptyList();
    }
}
