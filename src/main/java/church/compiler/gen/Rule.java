/*
 * Pairs a matcher, which returns the sub-expressions it captures, with an action that builds a
 * result from the whole expression and those captures. tryRule gives null when there is no match.
 */
package church.compiler.gen;

import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class Rule<T> {
    public final Function<Expression,List<Expression>> matcher;
    public final BiFunction<Expression,Expression[],T> action;

    public Rule(Function<Expression,List<Expression>> matcher, BiFunction<Expression,Expression[],T> action){
        this.matcher = matcher;
        this.action = action;
    }

    public T tryRule(Expression expression){
        List<Expression> matches = matcher.apply(expression);
        // An empty capture list counts as no match, so a pattern that matches but captures nothing
        // never runs its action.
        if(!matches.isEmpty()){
            return action.apply(expression, matches.toArray(new Expression[0]));
        }
        return null;
    }

    public static <T> Rule<T> rule(ExpressionMatcher.AtomicMatcher atomicMatcher, Expression left,
                                   BiFunction<Expression,Expression[],T> action){
        return new Rule<>(arg -> ExpressionMatcher.match(atomicMatcher, left, arg), action);
    }

    public static <T> Rule<T> rule(Expression left, BiFunction<Expression,Expression[],T> action){
        return rule(ExpressionMatcher.DEFAULT_MATCHER, left, action);
    }
}
