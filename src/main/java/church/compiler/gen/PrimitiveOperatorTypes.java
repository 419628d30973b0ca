/*
 * Holds the curried Church function types of the primitive operators, built from Java's int,
 * boolean and double (and void) through TypeUtilities. The suffix 2 names a unary type X→X, 3 a
 * binary X→X→X, and 2_BOOLEAN a comparison X→X→boolean. NameConverter uses these as keys when it
 * registers native Java operators.
 */
package church.compiler.gen;

import church.compiler.type.FunctionType;
import church.compiler.type.Type;
import church.compiler.type.TypeConstant;
import church.compiler.util.TypeUtilities;

public class PrimitiveOperatorTypes {

    public static final TypeConstant VOID = TypeUtilities.javaTypeToChurchType(void.class);

    public static final TypeConstant INTEGER = TypeUtilities.javaTypeToChurchType(int.class);
    public static final Type INTEGER2 = FunctionType.function(INTEGER, INTEGER);
    /**
     * Curried: INTEGER3 is int → (int → int), taking one argument at a time.
     */
    public static final Type INTEGER3 = FunctionType.function(INTEGER, INTEGER2);

    public static final TypeConstant BOOLEAN = TypeUtilities.javaTypeToChurchType(boolean.class);
    public static final Type BOOLEAN2 = FunctionType.function(BOOLEAN, BOOLEAN);
    public static final Type BOOLEAN3 = FunctionType.function(BOOLEAN, BOOLEAN2);

    public static final TypeConstant DOUBLE = TypeUtilities.javaTypeToChurchType(double.class);
    public static final Type DOUBLE2 = FunctionType.function(DOUBLE, DOUBLE);
    public static final Type DOUBLE3 = FunctionType.function(DOUBLE, DOUBLE2);

    private static final Type INTEGER_BOOLEAN = FunctionType.function(INTEGER, BOOLEAN);
    public static final Type INTEGER2_BOOLEAN = FunctionType.function(INTEGER, INTEGER_BOOLEAN);

    private static final Type DOUBLE_BOOLEAN = FunctionType.function(DOUBLE, BOOLEAN);
    public static final Type DOUBLE2_BOOLEAN = FunctionType.function(DOUBLE, DOUBLE_BOOLEAN);

}
