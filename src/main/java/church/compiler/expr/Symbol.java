/*
 * A named leaf expression. Its name is interned, and equality needs the same runtime class and
 * name. A plain Symbol and a QualifiedSymbol with the same name are therefore never equal, and
 * origin and type are ignored. The with methods return new symbols that differ in origin, type or
 * qualifier.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

public class Symbol extends Expression {

    private static final Logger LOG = LogManager.getLogger(Symbol.class);

    /** Always {@link String#intern()}'ed */
    public final String name;

    public Symbol(Interval origin, Type type, String name) {
        super(origin, type);
        // A null name throws NullPointerException here.
        this.name = name.intern();
    }

    public Symbol(Type type, String name) {
        this(UNKNOWN_ORIGIN, type, name);
    }

    public Symbol(Interval origin, String name) {
        // These constructors pass a null type, not UNKNOWN_TYPE.
        this(origin, null, name);
    }

    public Symbol(String name) {
        this(UNKNOWN_ORIGIN, null, name);
    }

    public static Symbol get(String name) {
        return new Symbol(name);
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.of(this);
    }

    @Override
    public <T> T accept(Visitor2<T> visitor) {
        return visitor.symbol(name);
    }

    public QualifiedSymbol withPrimitiveQualifier() {
        // The result has an unknown origin and type, and drops this symbol's own origin and type.
        return QualifiedSymbol.get("<PRIMITIVE>", name);
    }

    @Override
    public String toString() {
        return name;
    }

    public static boolean isEqual(Symbol a, Symbol b) {
        // equals already requires the same class, so the qualifier check agrees with it for these
        // two classes.
        return a.hasQualifier() == b.hasQualifier() && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass, not instanceof, keeps the equality symmetric between Symbol and
        // QualifiedSymbol.
        if (o == null || getClass() != o.getClass()) return false;

        Symbol that = (Symbol) o;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * This matches by name only, so a QualifiedSymbol with that name also passes.
     */
    public static boolean is(Expression e, String name) {
        return e instanceof Symbol && ((Symbol) e).name.equals(name);
    }

    public Symbol withOrigin(Interval origin) {
        return new Symbol(origin, type, name);
    }

    @Override
    public Symbol withType(Type type) {
        return new Symbol(origin, type, name);
    }

    public boolean hasQualifier() {
        return false;
    }

    public String getQualifierOrDefault(String def) {
        return def;
    }

    public QualifiedSymbol withQualifier(String qualifier) {
        return QualifiedSymbol.get(origin, type, qualifier, name);
    }
}
