/*
 * A function node that binds var in the body exp. Equality and hashing look only at var and exp,
 * never at origin or type. The two-argument constructor leaves origin and type to Expression's
 * no-argument constructor.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Interval;

public class Lambda extends Expression {

    public final Expression var, exp;

    public Lambda(Interval origin, Type type, Expression var, Expression exp) {
        super(origin, type);
        this.var = var;
        this.exp = exp;
    }

    public Lambda(Type type, Expression var, Expression exp) {
        this(UNKNOWN_ORIGIN, type, var, exp);
    }

    public Lambda(Expression var, Expression exp) {
        this.var = var;
        this.exp = exp;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.of(this);
    }

    @Override
    public <T> T accept(Visitor2<T> visitor) {
        // Visitor2 receives only the parts, so origin and type are not passed on.
        return visitor.lambda(var, exp);
    }

    @Override
    public String toString() {
        return var + " -> " + exp;
    }

    @Override
    public boolean equals(Object o) {
        // The comparison is purely syntactic: x -> x and y -> y differ, and the same lambda at
        // different positions is equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Lambda lambda = (Lambda) o;
        if (!exp.equals(lambda.exp)) return false;
        return var.equals(lambda.var);
    }

    @Override
    public int hashCode() {
        int result = var.hashCode();
        result = 29 * result + exp.hashCode();
        return result;
    }

    @Override
    public Lambda withType(Type type) {
        // A new node is made, so the receiver is left unchanged.
        return new Lambda(origin, type, var, exp);
    }
}
