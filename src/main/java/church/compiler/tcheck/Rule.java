/*
 * Pairs an expression matcher with an action. tryRule runs the matcher and, when it returns
 * subexpressions, hands them to the action together with the environment and the analyser.
 * Analyser tries rules in order and takes the first non-null result.
 */
package church.compiler.tcheck;

import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;

import java.util.List;
import java.util.function.Function;

public class Rule<T> {
	public interface Action<T> {
		public T perform(Expression e, Expression[] subexpr, Environment env, Analyser analyser);
	}

	private final Function<Expression, List<Expression>> matcher;
	public final Action<T> action;

	private Rule(Function<Expression, List<Expression>> matcher, Action<T> action) {
		this.matcher = matcher;
		this.action = action;
	}

	public T tryRule(Environment env, Expression e, Analyser analyser) {
		List<Expression> r = matcher.apply(e);
		// An empty list means no match and yields null, so a matcher that captures nothing never
		// fires its action.
		return r.isEmpty() ? null : action.perform(e, r.toArray(new Expression[0]), env, analyser);
	}

	public static <T> Rule<T> create2(Function<Expression, List<Expression>> matcher, Action<T> action) {
		return new Rule<>(matcher, action);
	}

	public static <T> Rule<T> create(ExpressionMatcher.AtomicMatcher atomicMatcher, Expression pattern, Action<T> action) {
		return create2(e -> ExpressionMatcher.match(atomicMatcher, pattern, e), action);
	}

	public static <T> Rule<T> create(Expression pattern, Action<T> action) {
		return create(ExpressionMatcher.DEFAULT_MATCHER, pattern, action);
	}
}
