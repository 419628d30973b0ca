/*
 * Holds a literal value of any Java object as an expression leaf, with origin and type optional
 * and equality decided by the value alone.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Interval;

import java.util.Objects;

public class Constant extends Expression {

    public final Object value;

    public Constant(Interval origin, Type type, Object value) {
        super(origin, type);
        this.value = value;
    }

    /**
     * The type is left null, so the constant counts as untyped until withType supplies one.
     */
    public Constant(Interval origin, Object value) {
        this(origin, null, value);
    }

    public Constant(Type type, Object value) {
        this(Expression.UNKNOWN_ORIGIN, type, value);
    }

    public Constant(Object value) {
        this(Expression.UNKNOWN_ORIGIN, value);
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.of(this);
    }

    @Override
    public <T> T accept(Visitor2<T> visitor) {
        return visitor.constant(value);
    }


    /**
     * Objects.equals lets two null values compare equal; origin and type are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Constant constant = (Constant) o;

        if (!Objects.equals(value, constant.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // A null value prints a fixed marker rather than throwing.
        return value == null ? "Constant:<null>" : value.toString();
    }

    @Override
    public Constant withType(Type type) {
        // Produces a copy with the new type, keeping origin and value.
        return new Constant(origin, type, value);
    }
}
