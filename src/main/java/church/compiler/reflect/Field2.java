/*
 * Describes a field of a reflected class by its declaring Class2, name and type; toString omits
 * the declaring class.
 */
package church.compiler.reflect;

import church.compiler.type.Type;

public class Field2 {

    public final Class2 declaringClass;
    public final String name;
    public final Type type;

    public Field2(Class2 declaringClass, String name, Type type) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return "Field2{" + name + ": " + type + '}';
    }
}
