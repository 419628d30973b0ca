/*
 * Translates between Church symbol names and Java identifiers, and between Church symbols and the
 * names of the synthetic nested interfaces that carry them. Operator spellings live in two maps
 * that are filled together, so both directions can be looked up, and any other name passes through
 * unchanged. A second table gives the native Java operator for int, double and boolean operands.
 * Its keys are primitive-qualified generic functions over the curried types in
 * PrimitiveOperatorTypes. Both tables are filled once in the static block.
 */
package church.compiler.gen;

import church.compiler.expr.QualifiedSymbol;
import church.compiler.type.Type;
import church.compiler.util.Strings;

import java.util.HashMap;
import java.util.Map;

/*
Rewriting Church names into Java names must be injective.
 */
public class NameConverter {

    /**
     * Qualifier of every operator symbol used as a key in the Java-operator table, which
     * getJavaOperatorNameFor queries through withPrimitiveQualifier.
     */
    public static final String PRIMITIVE = "<PRIMITIVE>";

    public static final String JAVA_INNER_CLASS_SEPARATOR = "$";
    /**
     * Synthetic interface names start with the same '$' that separates inner classes, so a full
     * interface name has the form Qualifier$$Name.
     */
    private static final String INTERFACE_PREFIX = JAVA_INNER_CLASS_SEPARATOR;

    private static final Map<String,String> CHURCH_TO_JAVA_NAME = new HashMap<>();
    private static final Map<String,String> JAVA_TO_CHURCH_NAME = new HashMap<>();

    //The following map needs updating when a new primitive definition affecting
    //code generation is added.
    private static final Map<GenericFunction, String> GENERIC_FUNCTION_TO_JAVA_OPERATOR_NAME = new HashMap<>();

    /* Sets up a map from Church symbol names of core operators to their Java equivalents. */
    private static void initOps(){
        put2("=", "$define");
        put2("+", "$sum");
        put2("-", "$neg");
        put2("$sub$", "$sub");
        put2("*", "$prd");
        put2("/", "$rcp");
        put2("$div$", "$div");
        put2("^", "$pow");
        put2("%", "$rem");
        put2("/!", "$dof");
        put2("==", "$equal");
        put2("!=", "$neq");
        put2("<", "$lt");
        put2(">", "$gt");
        put2("<=", "$lte");
        put2(">=", "$gte");
        put2("!", "$not");
        put2("&", "$and");
        put2("$xor$", "$xor");
        put2("|", "$or");
        put2(":=", "$assign");
        put2("+=", "$add");
        put2("-=", "$remove");
        put2("<<", "$encode");
        put2("const", "$const");
    }

    /**
     * Writes both directions at once; because HashMap.put overwrites, reusing a Java name would
     * leave the reverse map pointing only at the later Church name.
     */
    private static void put2(String churchName, String javaName){
        CHURCH_TO_JAVA_NAME.put(churchName,javaName);
        JAVA_TO_CHURCH_NAME.put(javaName,churchName);
    }

    //It is an error to add more than one entry with the same Church name.
    static{
        initOps();
        initGenericFunctionToOp();
    }

    /**
     * Adds one entry per type, all sharing the same PRIMITIVE-qualified symbol, so one Church
     * operator can map to a Java operator for several operand types.
     */
    private static void registerJavaOperator(String churchOp, String javaOp, Type... types){
        for(Type type: types){
            QualifiedSymbol symbol = QualifiedSymbol.get(PRIMITIVE, churchOp);
            GENERIC_FUNCTION_TO_JAVA_OPERATOR_NAME.put(GenericFunction.create(type, symbol), javaOp);
        }
    }

    private static void initGenericFunctionToOp(){
        // Unary minus is keyed on the one-argument types int→int and double→double, while binary
        // subtraction uses the separate Church name $sub$ with the two-argument types below.
        registerJavaOperator("-", "-", PrimitiveOperatorTypes.INTEGER2, PrimitiveOperatorTypes.DOUBLE2);
        registerJavaOperator("!", "!", PrimitiveOperatorTypes.BOOLEAN2);
        Type[] types = new Type[]{PrimitiveOperatorTypes.INTEGER3, PrimitiveOperatorTypes.DOUBLE3};
        for(String op: new String[]{"+", "*"}){
            registerJavaOperator(op, op, types);
        }
        Type[] relationalOps = new Type[]{PrimitiveOperatorTypes.INTEGER2_BOOLEAN,
                PrimitiveOperatorTypes.DOUBLE2_BOOLEAN};
        for(String op: new String[]{"==", "!=", ">", "<", ">=", "<="}){
            registerJavaOperator(op, op, relationalOps);
        }
        registerJavaOperator("$sub$", "-", types);
        registerJavaOperator("$div$", "/", types);
        registerJavaOperator("&", "&&", PrimitiveOperatorTypes.BOOLEAN3);
        registerJavaOperator("|", "||", PrimitiveOperatorTypes.BOOLEAN3);
            for(String op: new String[]{":=", "+=", "-="}){
            // Assignment ':=' becomes Java '=', while '+=' and '-=' keep their spelling, all for
            // int and double.
            registerJavaOperator(op, op.equals(":=") ? "=" : op, types);
        }
    }

    public static String toJavaName(String name){
        // Names not in the operator table come back unchanged; e.g. '+' gives '$sum' but 'map'
        // gives 'map'.
        return CHURCH_TO_JAVA_NAME.getOrDefault(name, name);
    }

    public static String toChurchName(String name){
        return JAVA_TO_CHURCH_NAME.getOrDefault(name, name);
    }

    public static String getInterfaceNameFromMethodName(String name){
        return INTERFACE_PREFIX + Strings.capitalise(name);
    }

    public static boolean isSyntheticInterface(String name){
        return name.startsWith(INTERFACE_PREFIX);
    }

    public static String getUnqualifiedInterfaceNameFromSymbolName(String name){
        // Operator names are first mapped to their Java form, so '+' yields the prefix followed by
        // '$sum' as passed through Strings.capitalise.
        return INTERFACE_PREFIX + Strings.capitalise(toJavaName(name));
    }

    public static String getJavaNameFromUnqualifiedInterfaceName(String name){
        return Strings.unCapitalise(name.substring(INTERFACE_PREFIX.length()));
    }

    public static QualifiedSymbol getSymbolFromInterfaceName(String interfaceName){
        // Splits at the first '$', so the qualifier must contain none: for 'Foo$$Map' i is 3 and
        // the qualifier is 'Foo'. The remainder '$Map' loses its prefix and is uncapitalised
        // before being mapped back to a Church name.
        int i = interfaceName.indexOf(INTERFACE_PREFIX);
        return QualifiedSymbol.get(
                interfaceName.substring(0, i),
                toChurchName(getJavaNameFromUnqualifiedInterfaceName(interfaceName.substring(i + 1))));
    }

    public static String getInterfaceNameFromSymbol(QualifiedSymbol symbol){
        String unqualifiedInterfaceName = getUnqualifiedInterfaceNameFromSymbolName(symbol.name);
        return symbol.qualifier + JAVA_INNER_CLASS_SEPARATOR + unqualifiedInterfaceName;
    }

    public static final boolean USE_DOLLARS_IN_FACTORY_METHODS = false;

    public static String getJavaOperatorNameFor(GenericFunction genericFunction){
        // Returns null when no entry was registered for that symbol and type, e.g. '&' with an int
        // type, since '&' is registered only for booleans.
        return GENERIC_FUNCTION_TO_JAVA_OPERATOR_NAME.get(genericFunction.withPrimitiveQualifier());
    }

}
