/*
 * Describes a method by declaring class, type parameters, name and a curried function type, which
 * the accessors split into parameter types and return type. Equality and hashing use the class,
 * name and type, but not the type parameters.
 */
package church.compiler.reflect;

import church.compiler.type.Type;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;

import java.util.List;

public class Method2 {

    public final Class2 declaringClass;
    public final TypeSymbol[] typeParameters;
    public final String name;
    public final Type type;

    public Method2(Class2 declaringClass, TypeSymbol[] typeParameters, String name, Type type) {
        this.declaringClass = declaringClass;
        this.typeParameters = typeParameters;
        this.type = type;
        this.name = name;
    }

    /**
     * Drops the last element of the flattened function type; for example, a -> b -> c gives [a,
     * b].
     */
    public Type[] getParameterTypes() {
        List<Type> list = Types.functionToList(type);
        return list.subList(0, list.size()-1).toArray(new Type[0]);
    }

    /**
     * The last element of the flattened function type; for a -> b -> c this is c.
     */
    public Type getReturnType() {
        List<Type> list = Types.functionToList(type);
        return list.get(list.size()-1);
    }

    @Override
    public String toString() {
        return "Method2{" +
                "declaringClass=" + declaringClass +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}';
    }

    /**
     * Type parameters are left out, so methods that differ only in them are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Method2 method2 = (Method2) o;

        if (!declaringClass.equals(method2.declaringClass)) return false;
        if (!name.equals(method2.name)) return false;
        return type.equals(method2.type);
    }

    @Override
    public int hashCode() {
        int result = declaringClass.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
