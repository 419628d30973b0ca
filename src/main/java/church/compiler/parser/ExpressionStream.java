/*
 * Sink for parsed expressions; add returns the stream to use next.
 */
package church.compiler.parser;

import church.compiler.expr.Expression;

public interface ExpressionStream {
    ExpressionStream add(Expression x);
}
