/*
 * A symbol that also carries a qualifier string, created through the get factories. Equality first
 * needs Symbol's check of exact class and name, then an equal qualifier. The copy methods keep the
 * qualifier.
 */
package church.compiler.expr;

import church.compiler.type.Type;
import church.compiler.util.Interval;
import church.compiler.util.Strings;

public class QualifiedSymbol extends Symbol {

    public final String qualifier;

    private QualifiedSymbol(Interval origin, Type type, String qualifier, String name) {
        super(origin, type, name);
        this.qualifier = qualifier;
    }

    public static QualifiedSymbol get(Interval origin, Type type, String qualifier, String name) {
        return new QualifiedSymbol(origin, type, qualifier, name);
    }

    public static QualifiedSymbol get(Interval origin, String qualifier, String name) {
        return get(origin, UNKNOWN_TYPE, qualifier, name);
    }

    public static QualifiedSymbol get(String qualifier, String name) {
        return get(UNKNOWN_ORIGIN, qualifier, name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        // The cast is safe because super.equals has already required the exact same class.
        QualifiedSymbol that = (QualifiedSymbol) o;

        return qualifier.equals(that.qualifier);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + qualifier.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Only Strings.getSimpleName of the qualifier is shown, so different qualifiers may print
        // alike even though they compare unequal.
        return Strings.getSimpleName(qualifier) + ":" + name;
    }

    @Override
    public boolean hasQualifier() {
        return true;
    }

    @Override
    public String getQualifierOrDefault(String def) {
        // The default is ignored, since a qualifier is always present.
        return qualifier;
    }

    @Override
    public Symbol withOrigin(Interval origin) {
        return new QualifiedSymbol(origin, type, qualifier, name);
    }

    @Override
    public Symbol withType(Type type) {
        return new QualifiedSymbol(origin, type, qualifier, name);
    }
}
