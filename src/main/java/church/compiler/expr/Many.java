/*
 * A node holding a sequence of expressions, also used to merge repeated definitions. union merges
 * two lambdas with the same variable into one lambda whose body is their union, and keeps lambdas
 * with different variables side by side in a Many. A lambda added to a Many is merged into the
 * element with the same variable, or else appended to a copy. equals and hashCode always throw, so
 * a Many cannot be compared or used as a hash key.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Arrays2;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.Arrays;

public final class Many extends Expression {

    private static final Logger LOG = LogManager.getLogger(Many.class);

    public Expression[] elements;

    public Many(Interval o, Type t, Expression... e) {
        super(o, t);
        // Cloning keeps later changes to the caller's array out of the node.
        this.elements = e.clone();
    }

    public Many(Type t, Expression... e) {
        this(UNKNOWN_ORIGIN, t, e);
    }

    public Many(Expression... e) {
        this(UNKNOWN_TYPE, e);
    }

    /**
     * This mutates elements, so it is only called on the fresh copy made in union(Many, Lambda).
     */
    private void put(Lambda a) {
        final Lambda b = get(a.var);
        if (b != null) {
            replace(a.var, union(b.exp, a.exp));
        } else {
            elements = Arrays2.append(elements, a);
        }
    }

    private boolean matches(Expression x, Expression e) {
        return e instanceof Lambda && Expressions.isEqual(x, ((Lambda) e).var);
    }

    private Lambda get(Expression x) {
        for (Expression e : elements) {
            if (matches(x, e)) {
                return (Lambda) e;
            }
        }
        return null;
    }

    /**
     * Every matching element is replaced by a new Lambda that has no origin or type.
     */
    private void replace(Expression x, Expression exp) {
        for (int i = 0; i < elements.length; ++i) {
            final Expression e = elements[i];
            if (matches(x, e)) {
                elements[i] = new Lambda(x, exp);
            }
        }
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.of(this);
    }

    @Override
    public <T> T accept(Visitor2<T> visitor) {
        return visitor.many(elements);
    }

    @Override
    public String toString() {
        return Arrays.toString(elements);
    }

    @Override
    public boolean equals(Object o) {
        throw new RuntimeException("oof");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("oof");
    }

    /**
     * Example: x -> (y -> A) with x -> (z -> B) becomes x -> [y -> A, z -> B].
     */
    private static Expression union(Lambda a, Lambda b) {
        if (Expressions.isEqual(a.var, b.var)) {
            return new Lambda(a.var, union(a.exp, b.exp));
        } else {
            return new Many(a, b);
        }
    }

    private static Many union(Many s, Lambda a) {
        // Only the array is copied, and the elements are shared. The copy also drops s's origin
        // and type.
        final Many c = new Many(s.elements); // clone
        c.put(a);
        return c;
    }

    /**
     * Utility method for merging definitions of {@code a = A} and {@code a = B} as {@code a = ...}.
     */
    public static Expression union(Expression a, Expression b) {
        if (a instanceof Lambda && b instanceof Lambda) {
            return union((Lambda) a, (Lambda) b);
        } else if (a instanceof Many && b instanceof Lambda) {
            return union((Many) a, (Lambda) b);
        } else {
            // Any other pairing, such as a Lambda followed by a Many, keeps only b.
            LOG.warn("Duplicate definition? Using the most recent version: " + b);
            return b;
        }
    }

    @Override
    public Many withType(Type type) {
        return new Many(origin, type, elements);
    }
}
