/*
 * Converts Java reflection types into the compiler's Type terms and renders those terms back as
 * Java-style source strings. Static tables, filled once during class initialization, relate each
 * primitive (void included) to its wrapper class and their names. getType walks a
 * java.lang.reflect.Type recursively: type variables become symbols, classes become constants
 * applied to their own type parameters, and arrays become applications of an array constructor.
 * TypeToStringer walks a Type with a visitor, printing applications as generic syntax and array or
 * varargs constructors as suffixes, and boxing primitives wherever they appear as type arguments.
 */
package church.compiler.util;

import church.compiler.gen.CompilationContext;
import church.compiler.reflect.Class2;
import church.compiler.type.Type;
import church.compiler.type.TypeApplication;
import church.compiler.type.TypeConstant;
import church.compiler.type.TypeMatcher;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class TypeUtilities {
    private static final Logger LOG = LogManager.getLogger(TypeUtilities.class);

    private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE;
    private static final Set<Class<?>> PRIMITIVES;
    private static final Set<Class<?>> PRIMITIVES_INCLUDING_VOID;
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER;
    private static final Map<String, Class<?>> PRIMITIVE_NAME_TO_PRIMITIVE;
    private static final Map<String, String> PRIMITIVE_NAME_TO_WRAPPER_NAME;

    public static final Map<String, String> WRAPPER_NAME_TO_PRIMITIVE_NAME;
    /**
     * Keys are wrapper class names and values are constants holding the primitive name, e.g.
     * "java.lang.Integer" maps to a constant whose value is "int".
     */
    public static final Map<Object, Type> WRAPPER_NAME_TO_TYPE;

    static {
        WRAPPER_TO_PRIMITIVE = new HashMap<>();
        PRIMITIVES = new HashSet<>();
        PRIMITIVES_INCLUDING_VOID = new HashSet<>();

        PRIMITIVES_INCLUDING_VOID.add(void.class);

        PRIMITIVE_TO_WRAPPER = new HashMap<>();
        PRIMITIVE_NAME_TO_PRIMITIVE = new HashMap<>();
        PRIMITIVE_NAME_TO_WRAPPER_NAME = new HashMap<>();
        WRAPPER_NAME_TO_PRIMITIVE_NAME = new HashMap<>();
        WRAPPER_NAME_TO_TYPE = new HashMap<>();

        // Each call fills every table in both directions, so the registration order does not
        // matter.
        registerPrimitive(Boolean.class, boolean.class);
        registerPrimitive(Byte.class, byte.class);
        registerPrimitive(Short.class, short.class);
        registerPrimitive(Integer.class, int.class);
        registerPrimitive(Long.class, long.class);
        registerPrimitive(Float.class, float.class);
        registerPrimitive(Double.class, double.class);
        registerPrimitive(Character.class, char.class);

        // Because Void and void are registered like the others, wrapIfPrimitive(void.class) gives
        // Void.class and isPrimitive("void") is true.
        registerPrimitive(Void.class, void.class);
    }

    /**
     * The maps are plain HashMaps written only from here, during static initialization. Names come
     * from Class.getName, so primitives appear as "int" and wrappers as "java.lang.Integer".
     */
    private static void registerPrimitive(Class<?> wrapperType, Class<?> primitiveType) {
        PRIMITIVES.add(primitiveType);
        PRIMITIVES_INCLUDING_VOID.add(primitiveType);

        WRAPPER_TO_PRIMITIVE.put(wrapperType, primitiveType);
        PRIMITIVE_TO_WRAPPER.put(primitiveType, wrapperType);

        PRIMITIVE_NAME_TO_PRIMITIVE.put(primitiveType.getName(), primitiveType);

        PRIMITIVE_NAME_TO_WRAPPER_NAME.put(primitiveType.getName(), wrapperType.getName());
        WRAPPER_NAME_TO_PRIMITIVE_NAME.put(wrapperType.getName(), primitiveType.getName());
        WRAPPER_NAME_TO_TYPE.put(wrapperType.getName(), new TypeConstant(primitiveType.getName()));
    }

    /**
     * A one-off stringer with no context, so higher-kinded argument matching in application is
     * skipped.
     */
    public static String typeToString(Function<String, String> nameSimplifier, Type type) {
        return new TypeToStringer(nameSimplifier).typeToString(type);
    }

    /**
     * context may be null, which turns off the higher-kinded rewriting of arguments.
     * collapseHigherKindedTypes makes an application whose head is a symbol print as that symbol
     * alone.
     */
    public static class TypeToStringer {
        public final Function<String, String> nameSimplifier;
        public final CompilationContext context;
        public final boolean collapseHigherKindedTypes;

        public TypeToStringer(
                Function<String, String> nameSimplifier, CompilationContext context, boolean collapseHigherKindedTypes) {
            this.nameSimplifier = nameSimplifier;
            this.context = context;
            this.collapseHigherKindedTypes = collapseHigherKindedTypes;
        }

        public TypeToStringer(Function<String, String> nameSimplifier, CompilationContext context) {
            this(nameSimplifier, context, false);
        }

        public TypeToStringer(Function<String, String> nameSimplifier) {
            this(nameSimplifier, null);
        }

        /**
         * primitivesToWrappers is set only for type arguments, where a primitive cannot stand, so
         * an argument int prints as the simplified "java.lang.Integer". varArgsToArrays picks "[]"
         * rather than "..." for the varargs constructor.
         */
        private String typeToString(Type type, boolean primitivesToWrappers, boolean varArgsToArrays) {
            return type.accept(new Type.Visitor2<String>() {
                @Override
                public String constant(Object value) {
                    // Compared by identity with the function constant's value; any other constant
                    // value is cast to a String name.
                    if (value == Types.FUNCTION.value) {
                        return "Function";
                    }

                    String name = (String) value;
                    if (primitivesToWrappers) {
                        String wrapper = PRIMITIVE_NAME_TO_WRAPPER_NAME.get(name);
                        if (wrapper != null) {
                            return nameSimplifier.apply(wrapper);
                        }
                    }
                    return nameSimplifier.apply(name);
                }

                @Override
                public String symbol(String name) {
                    // Symbols are printed unchanged and never passed to the name simplifier.
                    return name;
                }

                @Override
                public String lambda(Type operator, Type operand) {
                    Types.functionToList(type);

                    String basicFunctionTypeName = "church.lang.Functions.Function1";

                    String args =
                            typeArgumentToString(operator) + ", " +
                            typeArgumentToString(operand);

                    return basicFunctionTypeName + "<" + args + ">";
                }

                @Override
                public String application(Type operator, Type operand) {
                    // Flattens a curried application into head and arguments, e.g. Map applied to
                    // K and then V gives [Map, K, V].
                    List<Type> types = Types.applicationToList(type);

                    assert types.size() > 1;

                    Type baseType = types.get(0);

                    // The array and varargs constructors take one argument. That argument is
                    // printed as a type argument, so an array of int prints as the simplified
                    // wrapper name followed by "[]".
                    if (types.size() == 2) {
                        if (baseType.equals(CompilationContext.RAW_ARRAY_TYPE)) {
                            return typeArgumentToString(types.get(1)) + "[]";
                        } else if (baseType.equals(CompilationContext.RAW_VARARGS_TYPE)) {
                            return typeArgumentToString(types.get(1)) + (varArgsToArrays ? "[]" : "...");
                        }
                    }

                    // args is a subList view, so the set calls below also write into types.
                    List<Type> args = types.subList(1, types.size());

                    if (baseType instanceof TypeConstant) {
                        TypeConstant baseTypeConstant = (TypeConstant) baseType;
                        // Rewriting needs the context to look up the class, and never applies to
                        // the function constant.
                        if (baseTypeConstant.value != Types.FUNCTION.value && context != null) {
                            TypeMatcher matcher = new TypeMatcher(context);
                            Class2 baseClass = context.getClass2From((String) baseTypeConstant.value);
                            if (baseClass.isHigherKinded()) {
                                // Replace higher-kinded arguments with types matched against the
                                // parameters of the single abstract method.
                                if (!args.stream().allMatch(t -> t instanceof TypeSymbol)) {
                                    // The single abstract method's type is flattened and its last
                                    // element, the result, dropped, leaving only its parameter
                                    // types.
                                    Type functionType = baseClass.getTypeOfSingleAbstractMethodIfPresent();
                                    Type[] argArray = Types.functionToArray(functionType);
                                    Type[] argsToBeMatched = Arrays.copyOfRange(argArray, 0, argArray.length - 1);
                                    for (int i = 0; i < argsToBeMatched.length; i++) {
                                        Type argType = argsToBeMatched[i];
                                        // The same index i picks the method parameter and the type
                                        // argument it replaces; parameters without higher-kinded
                                        // types keep the argument already present.
                                        if (!Types.hasHigherKindedTypes(argType)) {
                                            continue;
                                        }
                                        args.set(i, matcher.match3(baseClass.type, type, argType));
                                    }
                                }
                            }
                        }
                    }

                    // e.g. with collapsing on, an application of symbol F to A prints as just F.
                    if (collapseHigherKindedTypes && baseType instanceof TypeSymbol) {
                        return typeArgumentToString(baseType);
                    }

                    // The head is printed without boxing and each argument with boxing and "[]"
                    // for varargs, giving output such as "Map<String, Integer>" after
                    // simplification.
                    return typeToString(baseType) +
                            CollectionUtilities.iterableToString(args, "<", ">", ", ", t -> typeArgumentToString(t));
                }
            });
        }

        private String typeArgumentToString(Type type) {
            return typeToString(type, true, true);
        }

        /**
         * The varArgs flag governs only the outermost constructor; nested arguments always go
         * through typeArgumentToString and print varargs as "[]".
         */
        public String typeToString(Type type, boolean varArgs) {
            return typeToString(type, false, varArgs);
        }

        public String typeToString(Type type) {
            return typeToString(type, false);
        }
    }

    /**
     * Dropping Object makes "? extends Object" and a bare "?" count as having no bounds.
     */
    private static java.lang.reflect.Type[] withoutObjectType(java.lang.reflect.Type[] types) {
        return Arrays.stream(types).filter(t -> t != Object.class).toArray(java.lang.reflect.Type[]::new);
    }

    /**
     * Handles type variables, parameterized types, wildcards, generic arrays and classes; any
     * other reflection type throws UnsupportedOperationException.
     */
    public static Type getType(java.lang.reflect.Type argType) {
        if (argType instanceof TypeVariable<?>) {
            // Only the variable's name is kept; its declared bounds are ignored.
            return TypeSymbol.get(((TypeVariable<?>) argType).getName());
        } else if (argType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) argType;
            Class<?> rawType = (Class<?>) pt.getRawType();
            Type[] argTypes = Arrays.stream(pt.getActualTypeArguments())
                    .map(TypeUtilities::getType).toArray(Type[]::new);
            // Each actual argument is converted recursively, e.g. Map<String, List<T>> becomes Map
            // applied to String and to List applied to symbol T.
            return Types.application(javaTypeToChurchType(rawType), argTypes);
        } else if (argType instanceof WildcardType) {
            /*
             * Handle wildcard types.
             */
            WildcardType wildcardType = (WildcardType) argType;
            java.lang.reflect.Type[] lowerBounds = withoutObjectType(wildcardType.getLowerBounds());
            java.lang.reflect.Type[] upperBounds = withoutObjectType(wildcardType.getUpperBounds());
            boolean hasLowerBounds = lowerBounds.length > 0;
            boolean hasUpperBounds = upperBounds.length > 0;
            // With no bounds left, the wildcard becomes a symbol named by its type name, e.g. "?".
            if (!(hasLowerBounds || hasUpperBounds)) {
                LOG.warn("No bounds are defined for wildcard type. ");
                return TypeSymbol.get(wildcardType.getTypeName());
            }
            if (hasLowerBounds && hasUpperBounds) {
                LOG.warn("Both upper and lower bounds are defined (choosing lower bounds). ");
            }
            // A lower bound wins over an upper one, so "? super Integer" converts to Integer; only
            // the first bound of the chosen kind is converted.
            java.lang.reflect.Type[] bounds = hasLowerBounds ? lowerBounds : upperBounds;
            if (bounds.length > 1) {
                LOG.warn("Multiple " + (hasUpperBounds ? "upper" : "lower") + " bounds defined (choosing first). ");
            }
            return getType(bounds[0]);
        } else if (argType instanceof GenericArrayType) {
            GenericArrayType arrayType = (GenericArrayType) argType;
            // Generic arrays such as T[] use the constant built from ARRAY_TYPE_NAME, while class
            // arrays below use RAW_ARRAY_TYPE.
            return Types.application(
                    javaTypeNameToChurchType(CompilationContext.ARRAY_TYPE_NAME),
                    getType(arrayType.getGenericComponentType()));
        } else if (argType instanceof Class) {
            Class<?> argClass = (Class<?>) argType;
            if (argClass.isArray()) {
                // Arrays nest by component, e.g. String[][] becomes the array constructor applied
                // to the array constructor applied to String.
                return new TypeApplication(CompilationContext.RAW_ARRAY_TYPE,
                        getType(argClass.getComponentType()));
            }
            // A class is applied to its own declared parameters as symbols, so List.class becomes
            // List applied to symbol E; a non-generic class passes an empty argument array.
            return Types.application(
                    javaTypeToChurchType(argClass),
                    Arrays.stream(argClass.getTypeParameters())
                            .map(p -> TypeSymbol.get(p.getTypeName()))
                            .toArray(TypeSymbol[]::new));
        }
        throw new UnsupportedOperationException();
    }

    public static Type getType(AnnotatedType argType) {
        return getType(argType.getType());
    }

    public static Type getType(Field field) {
        return getType(field.getAnnotatedType());
    }

    /**
     * Replaces every occurrence of the array constructor, nested ones included, with the varargs
     * constructor.
     */
    private static Type convertArraysToVarArgs(Type arrayType) {
        return Types.substituteConstants(arrayType,
                Collections.singletonMap(CompilationContext.RAW_ARRAY_TYPE.value, CompilationContext.RAW_VARARGS_TYPE));
    }

    public static Type convertVarArgsToArrays(Type arrayType) {
        return Types.substituteConstants(arrayType,
                Collections.singletonMap(CompilationContext.RAW_VARARGS_TYPE.value, CompilationContext.RAW_ARRAY_TYPE));
    }

    /**
     * Also true when the character is absent, since both searches then return -1.
     */
    private static boolean occursOnce(String str, char delim) {
        return str.indexOf(delim) == str.lastIndexOf(delim);
    }

    private static Type getParameterType(Parameter parameter) {
        Annotation[] annotations = parameter.getAnnotations();
        if (annotations.length != 0) {
            // Only the first annotation is checked, through its toString form. With value
            // "F<A,B>", cutting the prefix and the closing two characters leaves F<A,B>, and
            // splitting on the three delimiters gives F, A and B, applied together as symbols.
            String annotation = annotations[0].toString();
            String prefix = "@church.lang.HigherKindedType(\"";
            if (annotation.startsWith(prefix)) {
                annotation = annotation.substring(prefix.length(), annotation.length() - 2);
                assert (occursOnce(annotation, '<') && occursOnce(annotation, '>'));
                String[] params = annotation.split("[<,>]");
                return Types.application0(
                        Arrays.stream(params).map(TypeSymbol::get).toArray(TypeSymbol[]::new));
            }
        }
        Type paramType = getType(parameter.getAnnotatedType());
        // A varargs parameter is reflected as an array, so its array constructor is switched to
        // the varargs one.
        if (parameter.isVarArgs()) {
            paramType = convertArraysToVarArgs(paramType);
        }
        return paramType;
    }

    /**
     * Parameters go through getParameterType so varargs and higher-kinded annotations are
     * honoured, and the result is Types.function over them and the return type; for a constructor
     * that return type is the declaring class.
     */
    public static Type getType(Executable invocable) {
        Type[] params = Arrays.stream(invocable.getParameters())
                .map(TypeUtilities::getParameterType).toArray(Type[]::new);
        Type resultType = getType(invocable.getAnnotatedReturnType());
        return Types.function(params, resultType);
    }

    /**
     * Returns the shared static set itself, so a caller that modifies it changes the table for all
     * later calls.
     */
    public static Set<Class<?>> primitives(boolean includeVoid) {
        return includeVoid ? PRIMITIVES_INCLUDING_VOID : PRIMITIVES;
    }

    /**
     * Classes that are not wrappers come back unchanged.
     */
    public static Class<?> unwrapIfWrapper(Class<?> cls) {
        return WRAPPER_TO_PRIMITIVE.getOrDefault(cls, cls);
    }

    public static Class<?> wrapIfPrimitive(Class<?> cls) {
        return PRIMITIVE_TO_WRAPPER.getOrDefault(cls, cls);
    }

    public static String primitiveNameToWrapperName(String name) {
        return PRIMITIVE_NAME_TO_WRAPPER_NAME.getOrDefault(name, name);
    }

    /**
     * Unlike primitiveNameToWrapperName, an unknown name yields def instead of itself.
     */
    public static String wrapperNameToPrimitiveName(String name, String def) {
        return WRAPPER_NAME_TO_PRIMITIVE_NAME.getOrDefault(name, def);
    }

    /**
     * Expects the getName form such as "int", not wrapper names; "void" also counts.
     */
    public static boolean isPrimitive(String name) {
        return PRIMITIVE_NAME_TO_PRIMITIVE.containsKey(name);
    }

    /**
     * The constant holds the name as given, so Class.getName forms such as "java.util.Map$Entry"
     * pass through unchanged.
     */
    public static TypeConstant javaTypeNameToChurchType(String name) {
        return new TypeConstant(name);
    }

    public static TypeConstant javaTypeToChurchType(Class<?> cls) {
        return javaTypeNameToChurchType(cls.getName());
    }

    /**
     * Counts upward from 'T' by character code: index 0 gives "T", 1 gives "U" and 6 gives "Z".
     */
    public static String getCanonicalTypeVariableName(int index) {
        return "" + (char) ('T' + index);
    }

    public static Type getRawType(Type type) {
        return Types.getFun(type);
    }

    public static String getRawTypeName(Type type) {
        return getRawType(type).toString();
    }

    /**
     * getField sees only public fields, inherited ones included; a missing field gives null
     * instead of an exception.
     */
    public static Field findField(Class<?> clazz, String name) {
        try {
            return clazz.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns null both when none match and
     * when two or more match, logging a warning only in the second case.
     */
    public static Method findMethod(Class<?> clazz, Predicate<Method> pred) {
        Method result = null;
        for (Method m : clazz.getMethods()) {
            if (pred.test(m)) {
                if (result != null) {
                    LOG.warn("Ambiguous methods: " + result + " and " + m);
                    return null;
                }
                result = m;
            }
        }
        return result;
    }
}
