/*
 * Defines the base of the expression tree: every node carries an immutable origin interval and an
 * optional type, and each concrete subclass implements two visitor styles. Visitor dispatches on
 * the node class through overloaded of methods, while Visitor2 receives the node's components
 * already unpacked. Types are attached by creating a new node through withType rather than by
 * changing one.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Interval;

import java.util.function.Supplier;

public abstract class Expression {

    public static final int UNKNOWN_LOCATION = -1;
    public static final Interval UNKNOWN_ORIGIN = new Interval(UNKNOWN_LOCATION, UNKNOWN_LOCATION);
    /**
     * Null doubles as the untyped marker, so isTyped and getTypeOrDefault both test against null.
     */
    public static final Type UNKNOWN_TYPE = null;

    public final Interval origin;
    public final Type type;

    protected Expression(Interval origin, Type type) {
        this.origin = origin;
        this.type = type;
    }

    protected Expression() {
        this(UNKNOWN_ORIGIN, UNKNOWN_TYPE);
    }

    public abstract Expression withType(Type type);

    /**
     * The supplier is invoked only when the expression is untyped.
     */
    public Type getTypeOrDefault(Supplier<Type> supplier) {
        return type != null ? type : supplier.get();
    }

    public boolean isTyped() {
        return type != null;
    }

    public abstract <T> T accept(Visitor<T> visitor);
    public abstract <T> T accept(Visitor2<T> visitor);

    public static abstract class Visitor<T> {

        /**
         * Double dispatch: accept calls back the overload for the node's concrete class.
         */
        public T of(Expression expression) {
            return expression.accept(this);
        }

        public abstract T of(Constant constant);
        public abstract T of(Symbol symbol);
        public abstract T of(Lambda lambda);
        public abstract T of(Application application);
        public abstract T of(Many many);
    }


    /**
     * Receives the node's parts rather than the node itself, so origin and type are not passed on.
     */
    public static abstract class Visitor2<T> {
        public abstract T constant(Object value);
        public abstract T symbol(String name);
        public abstract T lambda(Expression var, Expression exp);
        public abstract T application(Expression fun, Expression arg);
        public abstract T many(Expression[] exps);
    }
}
