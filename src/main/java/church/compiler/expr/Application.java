/*
 * Represents applying a function expression to a single argument expression, carrying an optional
 * source interval and type from Expression and dispatching to both visitor styles.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Interval;

public class Application extends Expression {

    public final Expression fun;
    public final Expression arg;

    public Application(Interval origin, Type type, Expression fun, Expression arg) {
        super(origin, type);
        this.fun = fun;
        this.arg = arg;
    }

    public Application(Type type, Expression fun, Expression arg) {
        this(Expression.UNKNOWN_ORIGIN, type, fun, arg);
    }

    /**
     * Leaves origin and type at Expression's unknown defaults, so the node starts untyped.
     */
    public Application(Expression fun, Expression arg) {
        this.fun = fun;
        this.arg = arg;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.of(this);
    }

    @Override
    public <T> T accept(Visitor2<T> visitor) {
        // Visitor2 receives only the two subexpressions, so origin and type are invisible to it.
        return visitor.application(fun, arg);
    }

    @Override
    public String toString() {
        return "(" + fun + " " + arg + ")";
    }

    /**
     * Equality and hashing look only at fun and arg, so the same application with different types
     * or origins compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Application application = (Application) o;

        if (!arg.equals(application.arg)) return false;
        if (!fun.equals(application.fun)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fun.hashCode();
        // Mixes with 29 to match equals, e.g. fun hash 2 and arg hash 3 give 61.
        result = 29 * result + arg.hashCode();
        return result;
    }

    @Override
    public Application withType(Type type) {
        return new Application(origin, type, fun, arg);
    }
}
