/*
 * Visitor2 implementations, which receive a node's parts instead of the node, so origin, type and
 * any qualifier are out of reach. Copy rebuilds a tree with no origins or types and turns
 * qualified symbols into plain ones. Walk visits every node, and DefaultVisitor returns one fixed
 * value for every kind. Copy and Walk both throw on Many.
 */
package church.compiler.expr;

public class VisitorUtilities {
    public VisitorUtilities() {
    }

    @SuppressWarnings("unused")
    public static class Copy extends Expression.Visitor2<Expression> {

        @Override
        public Expression constant(Object c) {
            return new Constant(c);
        }

        @Override
        public Expression symbol(String s) {
            // Symbol.accept passes only the name, so a QualifiedSymbol is copied as a plain
            // Symbol.
            return Symbol.get(s);
        }

        @Override
        public Expression application(Expression f, Expression x) {
            // The children are re-dispatched through accept, so the whole subtree is rebuilt.
            return new Application(f.accept(this), x.accept(this));
        }

        @Override
        public Expression lambda(Expression v, Expression exp) {
            return new Lambda(v.accept(this), exp.accept(this));
        }

        @Override
        public Expression many(Expression[] elements) {
            throw new UnsupportedOperationException();
        }
    }

    public static class DefaultVisitor<T> extends Expression.Visitor2<T> {

        private final T defaultValue;

        public DefaultVisitor(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public T constant(Object c) {
            return defaultValue;
        }

        @Override
        public T symbol(String s) {
            return defaultValue;
        }

        @Override
        public T application(Expression f, Expression x) {
            return defaultValue;
        }

        @Override
        public T lambda(Expression v, Expression exp) {
            return defaultValue;
        }

        @Override
        public T many(Expression[] elements) {
            return defaultValue;
        }
    }

    @SuppressWarnings("unused")
    public static class Walk extends Expression.Visitor2<Void> {

        @Override
        public Void constant(Object c) {
            return null;
        }

        @Override
        public Void symbol(String s) {
            return null;
        }

        @Override
        public Void application(Expression f, Expression x) {
            // The function is visited before the argument, and in lambda the variable before the
            // body, matching the order of Expressions.Walk.
            f.accept(this);
            x.accept(this);
            return null;
        }

        @Override
        public Void lambda(Expression v, Expression exp) {
            v.accept(this);
            exp.accept(this);
            return null;
        }

        @Override
        public Void many(Expression[] elements) {
            throw new UnsupportedOperationException();
        }
    }
}
