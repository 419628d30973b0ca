/*
 * Provides an ExpressionStream that appends each expression to a list the caller owns and returns
 * itself, so the list keeps the results in order.
 */
package church.compiler.parser;

import church.compiler.expr.Expression;

import java.util.List;

public class ExpressionStreams {
    public static ExpressionStream getExpressionStream(final List<Expression> xs) {
        return new ExpressionStream() {
            @Override
            public ExpressionStream add(Expression x) {
                xs.add(x);
                return this;
            }
        };
    }
}
