/*
 * Pairs a function symbol with the type it is used at; GenericFunctionSupport and LexicalContext
 * key their maps on it, so equals and hashCode must agree on both parts. The with methods return
 * new instances and leave this one unchanged.
 */
package church.compiler.gen;

import church.compiler.expr.Symbol;
import church.compiler.type.Type;

import java.util.Objects;

/**
 * A function symbol together with the type at which it is used, compared by both.
 */
public class GenericFunction {
    /**
     * May be null, which equals and hashCode allow; symbol must be non-null since both call it
     * directly.
     */
    public final Type type;
    public final Symbol symbol;

    private GenericFunction(Type type, Symbol symbol) {
        this.type = type;
        this.symbol = symbol;
    }

    public static GenericFunction create(Type type, Symbol symbol) {
        return new GenericFunction(type, symbol);
    }

    public GenericFunction withType(Type type) {
        return create(type, symbol);
    }

    public GenericFunction withPrimitiveQualifier() {
        return create(type, symbol.withPrimitiveQualifier());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenericFunction that = (GenericFunction) o;
        return Objects.equals(type, that.type) && symbol.equals(that.symbol);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(type) + symbol.hashCode();
    }

    @Override
    public String toString() {
        return symbol + ": " + type;
    }
}
