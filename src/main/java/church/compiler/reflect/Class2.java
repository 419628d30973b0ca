/*
 * Describes a class known to the compiler, built in one of three ways: by reflection from a loaded
 * Java class (create(Class)), from a parsed data type declaration (getClass2For), or as a bare
 * interface (createInterface). Each path fills in the name, type expression, generic parameters,
 * constructors and fields. Later callers record symbol-to-type bindings in nameToType, candidate
 * static methods in staticMethods, and method arities. Instances built from Java classes are an
 * anonymous subclass that works out the single-abstract-method type and higher-kindedness from the
 * reflected class on first call and caches them.
 */
package church.compiler.reflect;

import church.compiler.expr.Constant;
import church.compiler.expr.Expression;
import church.compiler.expr.Expressions;
import church.compiler.expr.QualifiedSymbol;
import church.compiler.expr.Symbol;
import church.compiler.gen.CompilationContext;
import church.compiler.gen.Entry;
import church.compiler.gen.ReflectionSupport;
import church.compiler.gen.StatementWriter;
import church.compiler.gen.TypeNameQualifier;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.type.Type;
import church.compiler.type.TypeConstant;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;
import church.compiler.util.ArraySet;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.QualifiedName;
import church.compiler.util.ReflectionUtilities;
import church.compiler.util.TypeUtilities;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/*
    This holds data about Church classes:
        name and type
        generic type parameters
        constructors
        field names and types
        name -> type bindings, with ambiguity support
        arities of methods
        lookup of static methods
 */
public class Class2 {

    private static final Logger LOG = LogManager.getLogger(Class2.class);

    /**
     * Shared instance that create(Class) returns for a null class, so callers get a Class2 rather
     * than null.
     */
    private static final Class2 UNKNOWN_CLASS = create("<UNKNOWN CLASS>");

    /**
     * Sentinel compared by identity in the reflective subclass, so that a computed result of null
     * can be told apart from a result not yet computed.
     */
    private final static Type NOT_COMPUTED_YET = new TypeConstant("NOT_COMPUTED_YET");

    public final QualifiedName name;
    public Type type;
    public boolean isAbstract;
    public boolean isInterface;

    // type of the single abstract method, else null
    private Type typeOfSingleAbstractMethod;

    /**
     * Protected so the reflective subclass can read it directly once it has computed the value
     * lazily.
     */
    protected boolean isHigherKinded;

    public boolean isEnum;
    public boolean isInner; // set for data declarations whose name contains '$'
    public String[] genericTypeParameters;
    public Constructor[] constructors;
    public Field2[] fields;

    /**
     * A symbol bound twice with different types ends up as CompilationContext.AMBIGUOUS_TYPE (see
     * putNameToType0), so a lookup can return that marker instead of a usable type.
     */
    public final Map<String, Type> nameToType = new HashMap<>();
    public final Collection<Method2> methodFactories = new ArrayList<>();

    /**
     * Maps a method name to every (type, method) pair registered under it, so overloads with the
     * same name sit side by side in one set.
     */
    public final Map<String, Set<Entry<Type, Method2>>> staticMethods = new HashMap<>();
    public final Collection<String> innerClassNames = new ArrayList<>();
    /**
     * Names with no recorded arity read back as -1 through getMethodArity.
     */
    private final Map<String, Integer> methodArities = new HashMap<>();
    private final Set<String> generics = new HashSet<>();

    /**
     * Turns one reflected method of the visitor class into a Constructor. Each parameter becomes a
     * Symbol carrying the parameter's name and converted type. Parameter names are the real ones
     * only if the class file keeps them; otherwise reflection gives synthesized names such as
     * arg0.
     */
    private static Constructor getConstructor(Method constructor) {
        Parameter[] parameters = constructor.getParameters();
        AnnotatedType[] annotatedParameterTypes = constructor.getAnnotatedParameterTypes();
        assert parameters.length == annotatedParameterTypes.length;
        Expression[] args = new Expression[parameters.length];

        for (int i = 0; i < annotatedParameterTypes.length; i++) {
            Parameter parameter = parameters[i];
            Type argType = TypeUtilities.getType(annotatedParameterTypes[i].getType());
            args[i] = Symbol.get(parameter.getName()).withType(argType);
        }
        QualifiedSymbol symbol = QualifiedSymbol.get(constructor.getDeclaringClass().getName(), constructor.getName());
        return new Constructor(symbol, args);
    }

    private static Constructor[] getConstructors(Class<?> clazz) {
        boolean isAbstract = ReflectionUtilities.is(clazz, Modifier.ABSTRACT);
        List<Constructor> result = new ArrayList<>();
        // Only abstract classes that are not interfaces get constructors. These are read from a
        // companion visitor class, and each public method whose name is not "get" counts as one
        // constructor.
        if (isAbstract && !clazz.isInterface()) {
            String visitorClassName = StatementWriter.getVisitorNameFromBaseName(clazz.getName());
            ClassLoader classLoader = clazz.getClassLoader();
            // Classes loaded by the bootstrap loader report a null loader; they are left with no
            // constructors.
            if (classLoader != null)
                try {
                    Class<?> aClass = classLoader.loadClass(visitorClassName);
                    Method[] methods = aClass.getMethods();
                    for (Method constructor : methods) {
                        String name = constructor.getName();
                        if (!name.equals("get")) {
                            result.add(getConstructor(constructor));
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A missing visitor class is treated as fatal and rethrown unchecked.
                    throw new RuntimeException(e);
                }
        }
        return result.toArray(new Constructor[0]);
    }

    /**
     * Sets every flag and array to an empty or false default; type stays null until a factory
     * method assigns it.
     */
    public Class2(String name) {
        this.isAbstract = false;
        this.isInterface = false;
        this.typeOfSingleAbstractMethod = null;
        this.isHigherKinded = false;
        this.isEnum = false;
        this.isInner = false;
        this.genericTypeParameters = new String[0];
        this.constructors = new Constructor[0];
        this.fields = new Field2[0];
        this.name = QualifiedName.create(name);
    }

    public static Class2 create(String name) {
        return new Class2(name);
    }

    /**
     * getFields yields only public fields, including inherited ones, so private state never
     * becomes a Field2.
     */
    private Class2(Class<?> clazz) {
        this(clazz.getName());
        this.constructors = getConstructors(clazz);
        this.isAbstract = ReflectionUtilities.is(clazz, Modifier.ABSTRACT);
        this.isInterface = ReflectionUtilities.is(clazz, Modifier.INTERFACE);
        this.isEnum = clazz.isEnum();
        this.type = TypeUtilities.getType(clazz);
        this.genericTypeParameters = Arrays.stream(clazz.getTypeParameters()).map(TypeVariable::getName).toArray(String[]::new);
        this.fields = Arrays.stream(clazz.getFields()).
                map(f -> new Field2(this, f.getName(), TypeUtilities.getType(f)))
                .toArray(Field2[]::new);
    }

    private static Class2 createInternal(Class<?> clazz) {
        // Overrides three lookups so they consult the reflected class, which the non-static
        // anonymous class captures from createInternal's parameter.
        return new Class2(clazz) {

            private Type typeOfSingleAbstractMethodIfPresent = NOT_COMPUTED_YET;
            private boolean isHigherKindedCalculated = false;

            @Override
            public boolean isHigherKinded() {
                // Computed once: true only when a SAM type exists and contains higher-kinded
                // types; the flag stops recomputation even when the answer is false.
                if (!isHigherKindedCalculated) {
                    Type samType = this.getTypeOfSingleAbstractMethodIfPresent();
                    setIsHigherKinded(samType != null &&
                            Types.hasHigherKindedTypes(samType));
                    isHigherKindedCalculated = true;
                }
                return isHigherKinded;
            }

            @Override
            public Type getTypeOfSingleAbstractMethodIfPresent() {
                if (typeOfSingleAbstractMethodIfPresent == NOT_COMPUTED_YET) {
                    // Reset to null first, so the cached result is null for non-interfaces,
                    // interfaces without a SAM, and SAMs that are rejected below.
                    typeOfSingleAbstractMethodIfPresent = null;
                    if (isInterface) {
                        Method sam = ReflectionSupport.getSAM(clazz);
                        if (sam != null) {
                            Type ret = TypeUtilities.getType(sam);
                            // A SAM whose type mentions the interface's own name would need
                            // recursive types, so it is dropped; the warning is suppressed for one
                            // class only.
                            if (Types.containsConstantWithValue(ret, clazz.getName())) {
                                if (!clazz.getName().equals("church.lang.ByteStream")) {
                                    LOG.warn("Ignoring SAM in interface: " + clazz.getName() + "; recursive types are not supported. ");
                                }
                            } else {
                                typeOfSingleAbstractMethodIfPresent = ret;
                            }
                        }
                    }
                }
                return typeOfSingleAbstractMethodIfPresent;
            }

            @Override
            public Type getFieldOrMethodType(String fieldOrMethodName, Type[] argumentTypes) {
                // Matches only on name, non-synthetic status and parameter count; argument types
                // are not compared, so overloads of equal arity are indistinguishable here.
                Predicate<Method> test = m -> {
                    if (!m.getName().equals(fieldOrMethodName)) return false;
                    // ignore synthetic methods
                    if (m.isSynthetic()) return false;
                    Class<?>[] parameterTypes = m.getParameterTypes();
                    return parameterTypes.length == argumentTypes.length;
                };

                Method method = TypeUtilities.findMethod(clazz, test);

                if (method != null) {
                    return TypeUtilities.getType(method);
                }
                // A field is consulted only when no method matched, so a method shadows a field
                // with the same name.
                Field field = TypeUtilities.findField(clazz, fieldOrMethodName);
                if (field != null) {
                    return TypeUtilities.getType(field);
                }
                return null;
            }
        };

    }

    public static Class2 create(Class<?> clazz) {
        if (clazz == null) {
            return UNKNOWN_CLASS;
        }
        // initialise runs after construction, so it sees a fully populated instance.
        Class2 class2 = createInternal(clazz);
        ReflectionSupport.initialise(class2, clazz);
        return class2;
    }

    public static Class2 createInterface(String name, List<Type> genericTypeParameters) {
        Class2 class2 = create(name);
        // Every entry must be a TypeSymbol, or the cast throws ClassCastException.
        class2.genericTypeParameters = genericTypeParameters.stream().map(t -> ((TypeSymbol) t).name).toArray(String[]::new);
        class2.isAbstract = true;
        class2.isInterface = true;
        class2.isEnum = false;
        Type[] types = Arrays.stream(class2.genericTypeParameters).map(TypeSymbol::get).toArray(Type[]::new);
        // With generic parameters [T, U], the type becomes the converted name applied to the
        // symbols T and U.
        class2.type = Types.application(TypeUtilities.javaTypeNameToChurchType(name), types);
        return class2;
    }

    /**
     * The first binding is stored. Rebinding to an equal type succeeds. A different type replaces
     * the binding with the ambiguity marker and returns false, and once it is ambiguous any later,
     * different type keeps it so.
     */
    public boolean putNameToType0(String symbol, Type type) {
        Type type0 = nameToType.get(symbol);
        if (type0 != null && !type0.equals(type)) {
            nameToType.put(symbol, CompilationContext.AMBIGUOUS_TYPE);
            return false;
        }
        nameToType.put(symbol, type);
        return true;
    }

    public void putNameToType(String symbol, Type type) {
        boolean b = putNameToType0(symbol, type);
        if (!b) {
            LOG.error("Error defining symbol " + symbol);
        }
    }

    /**
     * Overwrites without the ambiguity check, and marks the symbol as generic.
     */
    public void putNameToAbstractType(String symbol, Type type) {
        nameToType.put(symbol, type);
        this.generics.add(symbol);
    }

    public void registerMethod(String methodName, Type type, Method2 method) {
        // The per-name set is created on first registration.
        Set<Entry<Type, Method2>> entries = staticMethods.computeIfAbsent(methodName, s -> new ArraySet<>());
        entries.add(Entry.entry(type, method));
    }

    /**
     * Returns the methods that pass the test; an unregistered name yields an empty array, never
     * null.
     */
    public Method2[] getMethods(String methodName, Predicate<Method2> test) {
        Set<Entry<Type, Method2>> entries = staticMethods.get(methodName);
        if (entries == null) {
            return new Method2[0];
        }

        return entries.stream().filter(t -> test.test(t.value)).map(t -> t.value).toArray(Method2[]::new);
    }

    public void markAsGeneric(String name) {
        this.generics.add(name);
    }

    public boolean isGeneric(String name) {
        return this.generics.contains(name);
    }

    // a data type is an enum if none of its constructors take arguments
    private static boolean isEnum(List<ChurchGrammarDelegate.Constructor> constructors) {
        for (ChurchGrammarDelegate.Constructor constructor : constructors) {
            if (Expressions.applicationToList(constructor.signature).size() > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, name "Pair" with ["a", "b"] gives the converted name applied to the symbols a
     * and b.
     */
    public static Type getTypeExpression(String name, String[] genericTypeParametersList) {
        Type[] t = Arrays.stream(genericTypeParametersList).map(TypeSymbol::get).toArray(Type[]::new);
        return Types.application(TypeUtilities.javaTypeNameToChurchType(name), t);
    }

    /**
     * Binds each constructor's simple name to a curried function type from its qualified argument
     * types to the data type. For example, a constructor Cons taking a and (List a) in data List a
     * gets a -> List a -> List a. It also records the data name as the qualifier for that simple
     * name.
     */
    private static void registerTypeBindingsFromDataTypeDeclaration(CompilationContext context, Class2 class2) {
        String dataName = class2.name.name;

        for (Constructor constructor : class2.constructors) {

            Type[] args = constructor.getArgumentTypes();
            // convert the arg types to fully qualified names
            List<Type> a = Arrays.stream(args).map(t -> TypeNameQualifier.qualifyTypeNames0(context, class2.genericTypeParameters, t)).collect(Collectors.toList());
            Type returnType = class2.type;

            Type type = Types.function(a, returnType);
            String methodName = constructor.symbol.name;
            context.putSimpleNameToQualifier(methodName, dataName);
            class2.putNameToType(methodName, type);
        }
        // Data names containing '$' also need an import registered for their simple class name.
        if (class2.isInner) {
            context.addImportAndRegisterSimpleClassNameIfNecessary(dataName);
        }
    }

    public static Class2 getClass2For(CompilationContext context, String dataName, List<Expression> dataTypeDeclaration, Expression constructorsList) {
        // Reuses any Class2 already registered under this name, so bindings already recorded on it
        // are kept.
        Class2 class2 = context.getOrProduceClass2(dataName, Class2::new);
        List<Class2.Constructor> constructors = new ArrayList<>();

        // The first element of the declaration is the data name; the remaining elements must be
        // Symbols and become the generic parameter names.
        String[] genericTypeParameterNames = dataTypeDeclaration.subList(1, dataTypeDeclaration.size()).stream().map(symbol -> ((Symbol) symbol).name).toArray(String[]::new);
        class2.genericTypeParameters = genericTypeParameterNames;
        class2.type = getTypeExpression(dataName, genericTypeParameterNames);
        Object value = ((Constant) constructorsList).value;
        // The constant holds either a single constructor spec or a list of them.
        List<ChurchGrammarDelegate.Constructor> constructorSpecs = value instanceof ChurchGrammarDelegate.Constructor ? Collections.singletonList((ChurchGrammarDelegate.Constructor) value)
                : (List<ChurchGrammarDelegate.Constructor>) value;
        for (ChurchGrammarDelegate.Constructor constructor : constructorSpecs) {
            // Every signature element must be a Symbol; element 0, the constructor name, is
            // replaced by its form qualified with the data name.
            List<Symbol> methodSignature = Expressions.applicationToList(constructor.signature).stream().map(e -> (Symbol) e).collect(Collectors.toList());
            Symbol methodNameSymbol = methodSignature.get(0);
            QualifiedSymbol constructorName = methodNameSymbol.withQualifier(dataName);
            methodSignature.set(0, constructorName);
            Expression[] typedArgs = Expressions.getArgs(methodSignature).stream().
                    map(a -> {
                        Type type = a.type;
                        Type type2 = TypeNameQualifier.qualifyTypeNames0(context, genericTypeParameterNames, type);
                        return a.withType(type2);
                    }).toArray(Expression[]::new);
            Constructor c = new Constructor(constructorName, typedArgs);
            constructors.add(c);
        }

        class2.constructors = constructors.toArray(new Constructor[0]);
        // More than one constructor makes the data type abstract.
        class2.isAbstract = constructors.size() > 1;
        class2.isInner = dataName.contains("$");
        class2.isEnum = isEnum(constructorSpecs);
        // Order matters: the enum test runs first. With zero constructors, or only argument-free
        // ones, the fields are the constructor names typed as the data type. More than one
        // constructor with arguments gives no fields. The last branch therefore always sees
        // exactly one constructor, and its arguments become the fields, with varargs types turned
        // into arrays.
        if (class2.isEnum) {
            class2.fields = constructors.stream().map(c -> new Field2(class2, c.symbol.name, class2.type)).toArray(Field2[]::new);
        } else if (class2.isAbstract) {
            class2.fields = new Field2[0];
        } else {
            Constructor constructor = constructors.get(0);
            class2.fields = Arrays.stream(constructor.typedArgs).map(a -> {
                Type type = a.type;
                return new Field2(class2, Expressions.symbolName(a), TypeUtilities.convertVarArgsToArrays(type));
            }).toArray(Field2[]::new);
        }
        // Runs last, because it reads the constructors, type and generic parameters set above.
        registerTypeBindingsFromDataTypeDeclaration(context, class2);
        return class2;
    }

    /**
     * Linear search that returns the first field with the name, or the given default.
     */
    public Field2 getField(String name, Field2 defaultValue) {
        for (Field2 field2 : fields) {
            if (field2.name.equals(name)) return field2;
        }
        return defaultValue;
    }

    public boolean isField(String name) {
        return getField(name, null) != null;
    }

    /**
     * A name counts as a method when it has a type binding and is not also a field.
     */
    public boolean isMethod(String name) {
        Type type = nameToType.get(name);
        return type != null && !isField(name);
    }

    public int getMethodArity(String name) {
        return methodArities.getOrDefault(name, -1);
    }

    public void putMethodArity(String name, int arity) {
        methodArities.put(name, arity);
    }

    public Type getFieldOrMethodType(String fieldOrMethodName, Type[] argumentTypes) {
        // only fields are resolved here; classes created from Java classes also resolve methods
        Field2 field = getField(fieldOrMethodName, null);
        return field == null ? null : field.type;
    }

    public boolean isGeneric() {
        return genericTypeParameters.length != 0;
    }

    @Override
    public String toString() {
        return "Class2{" +
                name +
                '}';
    }

    /**
     * Because runtime classes are compared, an instance built by reflection (the anonymous
     * subclass) never equals a plain Class2 with the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Class2 class2 = (Class2) o;

        return name.equals(class2.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Type getTypeOfSingleAbstractMethodIfPresent() {
        return typeOfSingleAbstractMethod;
    }

    /**
     * Also recomputes isHigherKinded from the new type, so the two stay consistent.
     */
    public void setTypeOfSingleAbstractMethodIfPresent(Type typeOfSingleAbstractMethod) {
        this.typeOfSingleAbstractMethod = typeOfSingleAbstractMethod;
        // update isHigherKinded
        boolean hasHigherKindedTypes = Types.hasHigherKindedTypes(typeOfSingleAbstractMethod);
        setIsHigherKinded(hasHigherKindedTypes);
    }

    public boolean isHigherKinded() {
        return isHigherKinded;
    }

    protected void setIsHigherKinded(boolean isHigherKinded) {
        this.isHigherKinded = isHigherKinded;
    }

    /**
     * Pairs a constructor's qualified name with its typed argument expressions; getArgs hands out
     * the internal array itself.
     */
    public static class Constructor {
        public final QualifiedSymbol symbol;
        private final Expression[] typedArgs;

        private Type[] argTypes; // cache

        public Constructor(QualifiedSymbol symbol, Expression[] typedArgs) {
            this.symbol = symbol;
            this.typedArgs = typedArgs;
        }

        public Expression[] getArgs() {
            return typedArgs;
        }

        /**
         * Argument types are collected on first call and cached; the arguments are final, so the
         * cache never goes stale.
         */
        public Type[] getArgumentTypes() {
            if (argTypes == null) {
                argTypes = Arrays.stream(typedArgs).map(a -> a.type).toArray(Type[]::new);
            }
            return argTypes;
        }

    }

    /**
     * Returns the index of the first constructor that passes the predicate, or -1 when none does.
     */
    public int getConstructorIndex(Predicate<Constructor> predicate) {
        for (int i = 0; i < constructors.length; i++) {
            Constructor constructor = constructors[i];
            if (predicate.test(constructor)) {
                return i;
            }
        }
        return -1;
    }
}
