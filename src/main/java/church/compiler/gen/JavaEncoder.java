/*
 * Turns the compiler's typed expression trees into Java source text by appending strings to a
 * StringBuilder. Every JavaEncoder shares one StatementWriter, which holds the compilation
 * context, several output buffers (main, class initialiser, local interfaces, static generic
 * references), the local interface counter and the semicolonAlreadyWritten flag. Each encoder also
 * carries its own LexicalContext and target buffer. Entering a scope builds a new encoder around
 * an extended context instead of changing this one. Definitions also record classes, methods,
 * arities and interfaces in the context, so symbols written later resolve to the right Java names
 * and calls.
 */
package church.compiler.gen;

import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.QualifiedSymbol;
import church.compiler.expr.Symbol;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.reflect.Class2;
import church.compiler.reflect.Field2;
import church.compiler.reflect.Method2;
import church.compiler.type.FunctionType;
import church.compiler.type.Type;
import church.compiler.type.TypeConstant;
import church.compiler.type.TypeMatcher;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;
import church.compiler.util.Arrays2;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.Strings;
import church.compiler.util.TypeUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JavaEncoder implements Encoder {

    /**
     * True whenever the two names differ; writeTypeDefinition uses this to decide whether a type
     * gets its own static nested class or is written into the file's own class. For example "Main"
     * and "Shape" gives true, while "Main" and "Main" gives false.
     */
    public static boolean shouldMakeInnerClass(String className, String c) {
        return !className.equals(c);
    }

    /**
     * Shared with every encoder derived from this one, so buffers, counters and flags set through
     * any of them are seen by all.
     */
    private final StatementWriter writer;
    /**
     * Target of output(); it is usually the writer's main buffer, but withBuffer can point it at
     * another of the writer's buffers.
     */
    private final StringBuilder buffer;
    /**
     * Tells which names are local methods, parameters, variables or resolved generic functions at
     * the current point of generation.
     */
    public final LexicalContext env;

    private static final Logger LOG = LogManager.getLogger(JavaEncoder.class);

    private static final String NEW = "new";
    private static final String FUNCTION_METHOD_NAME = "of";
    private static final String DIAMOND_OPERATOR = "<>";
    private static final String DEFAULT_METHOD_NAME_FOR_VISITOR = "defaultImplementation";
    private static final String SELF = "self";
    private static final boolean USE_LOCAL_CLASS_FOR_LOCAL_FUNCTIONS = false;
    private static final String COLON_COLON = "::";

    /**
     * Methods that every generated visitor interface defines as defaults, so inside an anonymous
     * visitor these names refer to the visitor's own members.
     */
    private static final String[] INHERITED_VISITOR_METHODS = {"get", "getOrDefault"};

    /**
     * Index 0 gives "$L0", 1 gives "$L1". argsString and getLexicalContextWithLocalGenerics both
     * number from 0 over the same array, so parameter names and lookups in the body line up.
     */
    private static String localVarName(int i) {
        return "$L" + i;
    }

    private JavaEncoder(StatementWriter writer, StringBuilder buffer, LexicalContext env) {
        this.writer = writer;
        this.buffer = buffer;
        this.env = env;
    }

    /**
     * Output goes to the writer's main buffer.
     */
    private JavaEncoder(StatementWriter writer, LexicalContext env) {
        this(writer, writer.buffer, env);
    }

    /**
     * A fresh LexicalContext is the top level; public writeFunctionDefinition treats any other
     * context as nested.
     */
    public static JavaEncoder topLevelEncoder(StatementWriter writer) {
        return new JavaEncoder(writer, new LexicalContext());
    }

    private CompilationContext getContext() {
        return writer.context;
    }

    /**
     * The derived encoder always writes to the writer's main buffer, not to this encoder's buffer,
     * because it uses the two-argument constructor.
     */
    private JavaEncoder withEnvironment(LexicalContext env) {
        return new JavaEncoder(writer, env);
    }

    /**
     * Keeps the current lexical context and only redirects output, for example to the local
     * interface buffer or the static generic references buffer.
     */
    private JavaEncoder withBuffer(StringBuilder buffer) {
        return new JavaEncoder(writer, buffer,  env);
    }

    private void output(String s) {
        buffer.append(s);
    }

    /**
     * Hands this encoder to the writer, so any output it produces for the expression can use this
     * encoder's lexical context and buffer.
     */
    public void write(Expression exp) {
        writer.write(this, exp);
    }

    /**
     * Block-comment form keeps the comment inline, so the code after it on the same line is still
     * compiled.
     */
    @Override
    public String getCommentString(String comment) {
        return "/*" + comment + "*/";
    }

    /**
     * Unqualified symbols become their converted Java name. A qualified symbol whose qualifier is
     * the class that defines that name also drops the qualifier, unless a local method shadows it.
     * A symbol named "new" becomes a constructor call such as "new Box<>" when the class is
     * generic. Anything else becomes "Qualifier.name", using the shortest class name that the
     * context considers unambiguous.
     */
    private String getSimplestUnambiguousSymbolName(Symbol symbol) {
        String symbolName = symbol.name;
        String name = NameConverter.toJavaName(symbolName);
        String qualifier = symbol.getQualifierOrDefault(null);
        if (qualifier == null) {
            return name;
        }
        String defClassName = getContext().getDefiningClassNameForMethodOrAbstractMethod(symbolName);
        // A local method of the same name would shadow the bare name, so the qualifier is kept in that case
        if (qualifier.equals(defClassName) && !env.isLocalMethod(name)) {
            return name;
        }
        String qualifierInJava = getContext().getSimplestUnambiguousClassName(qualifier);
        // Constructors cannot be written as "Class.new", so they take Java's "new Class" form,
        // with the diamond letting Java infer the type arguments.
        if (symbolName.equals(NEW)) {
            Class2 class2 = getContext().getClass2From(qualifier);
            boolean isClassGeneric = class2.isGeneric();
            return NEW + " " + qualifierInJava + (isClassGeneric ? DIAMOND_OPERATOR : "");
        }
        return qualifierInJava + "." + name;
    }

    /**
     * Splits the function type into arguments and result, then writes a public nested interface
     * with one abstract method named after the symbol. The interface's type parameters are the
     * given args.
     */
    @Override
    public void writeInterface(Symbol self, Type[] args, Type type) {
        // For a type a -> b -> c the list is [a, b, c], so the return type is c and the argument
        // types are [a, b].
        List<Type> types = Types.functionToList(type);
        int size = types.size();
        Type returnType = types.get(size - 1);
        List<Type> argumentTypes = types.subList(0, size - 1);
        // Arguments are named a, b, c, ...
        char c[] = {'a'};
        // A one-element array serves as a counter because a lambda may only capture effectively
        // final locals. Each argument takes the current letter and then advances it.
        Expression[] argArray
                = argumentTypes.stream().map(t -> Symbol.get("" + c[0]++).withType(t)).toArray(Expression[]::new);
        // The cast requires self to be a QualifiedSymbol; a plain Symbol throws ClassCastException
        // here.
        String interfaceNameInJava = NameConverter.getInterfaceNameFromSymbol((QualifiedSymbol)self);
        writeInterface(
                "public",
                interfaceNameInJava,
                Types.application(
                        TypeUtilities.javaTypeNameToChurchType(interfaceNameInJava),
                        args),
                returnType,
                NameConverter.toJavaName(self.name),
                self,
                type,
                argArray);
    }

    /**
     * Maps a constant to Java literal text. Booleans, ints and doubles use their toString, longs
     * get an "L" suffix and floats an "f" suffix. A char that is a single quote or backslash gets
     * a leading backslash, so a quote becomes '\''. Any other object type throws a
     * RuntimeException.
     */
    private String objectToJavaLiteral(Object obj) {
        if (obj instanceof Boolean)       return Boolean.toString((Boolean) obj)        ;
        if (obj instanceof Integer)       return Integer.toString((Integer) obj)      ;
        if (obj instanceof Long)          return (Long) obj   + "L"                   ;
        if (obj instanceof Float)         return (Float) obj + "f"                    ;
        if (obj instanceof Double)        return Double.toString((Double) obj)          ;
        if (obj instanceof String)        return '"' + escapeLineBreaks((String) obj) + '"';
        if (obj instanceof Character)     return "'" + ("'\\".indexOf((Character) obj) == -1 ? "" : "\\") + escapeLineBreaks(obj.toString()) + "'";
        throw new RuntimeException("oof");
    }

    // a string keeps its literal's escapes; only line breaks, which Java literals cannot hold, are escaped
    private static String escapeLineBreaks(String s) {
        return s.replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void writeLiteral(Expression arg) {
        // The constant stored in the literal expression decides which Java literal form
        // objectToJavaLiteral chooses.
        output(objectToJavaLiteral(Expressions.constantValue(arg)));
    }

    @Override
    public void writeArrayLiteral(Expression arg) {
        // Writes each element through this encoder, joined by ", ", and passes empty strings for
        // the other two delimiters.
        StatementWriter.writeArray(
                Expressions.elements(arg),
                "",
                ", ",
                "",
                s -> output(s),
                expression -> write(expression));
    }

    @Override
    public void writeArrayGet(Expression array, Expression i) {
        // Produces "array[i]", with both parts written as full subexpressions.
        write(array);
        output("[");
        write(i);
        output("]");
    }

    /**
     * Emits a cast prefix like `(Class<Boolean>) (Object) `.
     */
    private String getCoercionString(Type arg) {
        // Java rejects a direct cast from Class<Raw> to a parameterised Class<Raw<T>>, so the cast
        // goes through Object as an unchecked cast.
        return "(Class<" + getContext().typeToString(arg) + ">) (Object) ";
    }

    /**
     * Reduces the type to its raw name, then to the nested simple name, and converts that
     * interface-style name into the matching Java method name.
     */
    private String getMethodNameForType(Type type) {
        return NameConverter.getJavaNameFromUnqualifiedInterfaceName(
                  Strings.getNestedSimpleName(TypeUtilities.getRawTypeName(type)));
    }

    /**
     * Finds methods that have the type's derived name and a return type that matches the given
     * type under TypeMatcher.match2.
     */
    @Override
    public Method2[] getMethods(Type type) {
        String methodName = getMethodNameForType(type);
        String churchName = NameConverter.toChurchName(methodName);
        // Each entry's value names a class that declares the name. The result may be null when the
        // name is unknown.
        Entry[] typeToDefiningClassNameFrom = getContext().getTypeToDefiningClassNameFrom(churchName);
        // Only methods whose return type matches the given type
        Predicate<Method2> methodTypeSubTypeOf = m -> !TypeMatcher.match2(m.getReturnType(), type).isEmpty();
        if (typeToDefiningClassNameFrom != null) {
            Method2[] methods = Arrays.stream(typeToDefiningClassNameFrom).flatMap(e -> {
                String declaringClass = (String) e.value;
                Class2 class2 = getContext().getClass2(declaringClass);
                // An unknown declaring class is logged and skipped, so the other entries can still
                // contribute methods.
                if (class2 == null) {
                    LOG.error("Internal error");
                    return Stream.empty();
                }
                Method2[] ms = class2.getMethods(churchName, methodTypeSubTypeOf);
                return Arrays.stream(ms);
            }).toArray(Method2[]::new);
            // An empty result falls through to the outer-class lookup instead of being returned.
            if (methods.length != 0) {
                return methods;
            }
        }

        // Otherwise look in the outer class of the type's constructor
        Type outerType = Types.applicationToList(type).get(0);
        // The type's head must be a TypeConstant holding a String. The outer class derived from it
        // must be known to the context, otherwise class2 is null when it is used.
        String outerName = (String) ((TypeConstant)outerType).value;
        String candidateClassImport = Strings.outerClassName(outerName);
        Class2 class2 = getContext().getClass2(candidateClassImport);
        return class2.getMethods(churchName, methodTypeSubTypeOf);
    }

    /**
     * Builds a supplier lambda returning the class object for the type. Primitive names are
     * replaced by wrapper names. Applied types get the Object-cast coercion, so a List of String
     * yields roughly "() -> (Class<List<String>>) (Object) List.class".
     */
    @Override
    public String getClassFactoryLiteral(Type type) {
        // Only the head of the type counts; a non-constant head gives null.
        String name = Types.applyIfConstant(
                Types.getFun(type),
                c -> (String) c.value,
                null);
        String javaName = TypeUtilities.primitiveNameToWrapperName(name);
        String fun = getContext().getSimplestUnambiguousClassName(javaName);
        String coercion = Types.applyIfApplication(type, c -> getCoercionString(c), "");
        return "() -> " + coercion + fun + ".class";
    }

    /**
     * Forms a Java method reference "Qualifier::name" with the converted method name.
     */
    private String getMethodLiteral(String qualifier, Symbol method) {
        return qualifier + COLON_COLON +  NameConverter.toJavaName(method.name);
    }

    @Override
    public String getStaticMethodLiteral(String definingClassName, Symbol method) {
        return getMethodLiteral(getContext().getSimplestUnambiguousClassName(definingClassName), method);
    }

    @Override
    public String getStaticMethodInvocation(Method2 method, String[] args) {
        // Writes a call on the declaring class's simple name, with the given argument strings
        // joined by Arrays2.arrayToString's default delimiters.
        return method.declaringClass.name.simpleName + "." + method.name + Arrays2.arrayToString(args, s -> s);
    }

    @Override
    public void writeSymbol(Symbol symbol) {
        if (symbol.hasQualifier()) {
            GenericFunction genericFunction
                    = GenericFunction.create(symbol.type, (QualifiedSymbol) symbol);
            String staticName = getResolvedGenericName(genericFunction);
            if (staticName != null || genericFunction.symbol.name.equals(NEW)) {
                // With only the symbol in the argument array the provided-argument count is zero,
                // so it is written directly without partial application.
                writeFunctionApplication(genericFunction, false, symbol);
                return;
            }
        }
        // Function values are referred to, not called, so methods become method references here.
        if (symbol.type instanceof FunctionType) {
            if (symbol instanceof QualifiedSymbol && writer.isMethod(symbol)) {
                output(getStaticMethodLiteral(symbol.getQualifierOrDefault(null), symbol));
            } else {
                String symbolName = NameConverter.toJavaName(symbol.name);
                if (env.isLocalMethod(symbol.name)) {
                    output(getMethodLiteral(symbolName, symbol));
                } else {
                    output(symbolName);
                }
            }
        } else {
            output(getSimplestUnambiguousSymbolName(symbol));
            if (writer.isMethod(symbol)) {
                // A method used as a value is invoked without arguments
                output("()");
            }
        }
    }

    /**
     * The argument goes through the given encoder, so its lexical context applies, while "assert "
     * goes to this encoder's buffer.
     */
    @Override
    public void writeAssertion(JavaEncoder encoder, Expression arg) {
        output("assert ");
        encoder.write(arg);
    }

    /**
     * Outputs a ternary expression when neither branch is a block, otherwise an if-else statement.
     */
    @Override
    public void writeIf(Expression condition, Expression branch1, Expression branch2, boolean noSemicolon, boolean returnValue) {
        // The ternary form is only chosen when neither branch is a block expression, since Java's
        // ?: operator can only hold expressions.
        boolean useTernary =
                ExpressionMatcher.match0(ExpressionMatcher.BLOCK_EXP, branch1).isEmpty() &&
                        ExpressionMatcher.match0(ExpressionMatcher.BLOCK_EXP, branch2).isEmpty();
        if (useTernary) {
            // With returnValue the ternary becomes a complete statement, for example "return c ? a
            // : b;".
            if (returnValue) {
                output("return ");
            }
            write(condition);
            output(" ? ");
            write(branch1);
            output(" : ");
            write(branch2);
            if (returnValue) {
                output(";");
            }
        } else {
            output("if ");
            output("(");
            write(condition);
            output(") ");
            // The then-branch always uses braces
            writeBlock(branch1, noSemicolon, true, returnValue);
            // When noSemicolon is set the "else" keyword is dropped and the second branch follows
            // as plain statements. That only works when the then-branch cannot fall through.
            // writeBlock's last-statement path passes returnValue as well, so the braced
            // then-branch ends in a return.
            if (noSemicolon) {
                writeBlock(branch2, noSemicolon, false, returnValue);
            } else {
                output("else ");
                writeBlock(branch2, noSemicolon, true, returnValue);
            }
        }
    }

    /**
     * Writes the prefix, then the arguments separated by ", ", then the suffix. With no arguments
     * and "(" and ")" this yields "()".
     */
    private void writeArgs(Expression[] args, String prefix, String suffix) {
        output(prefix);
        for (int i = 0; i < args.length; i++) {
            Expression arg = args[i];
            if (i != 0) {
                output(", ");
            }
            write(arg);
        }
        output(suffix);
    }

    /**
     * Returns -1 when the qualifier's class is not known to the context. Otherwise it returns the
     * arity that class recorded for the method name, which writeFunctionApplication compares with
     * the number of supplied arguments.
     */
    private int getFunctionArity(GenericFunction function) {
        Class2 definingClass = getContext().getClass2(function.symbol.getQualifierOrDefault(null));
        if (definingClass == null) return -1;
        return definingClass.getMethodArity(function.symbol.name);
    }

    /**
     * Returns "==" or "!=" unchanged when matching against the two-argument comparator type binds
     * T to a constant naming a known enum class. Java's reference comparison is correct for enum
     * constants. Every other case returns null.
     */
    private String enumComparator(GenericFunction function) {
        if ((function.symbol.name.equals("==") || function.symbol.name.equals("!="))) {
            Map<String, Type> match2c = getContext().typeMatcher.match2c(TypeMatcher.COMPARATOR2, function.type);
            if (!match2c.isEmpty()) {
                Type aType = match2c.get("T");
                if (aType instanceof TypeConstant) {
                    String aTypeClassName = (String) ((TypeConstant) aType).value;
                    Class2 aTypeClass = getContext().getClass2(aTypeClassName);
                    // Enum values are compared by reference
                    if (aTypeClass != null && aTypeClass.isEnum) {
                        return function.symbol.name;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The enum check runs first. Otherwise wrapper type names are replaced by their primitive
     * types before the operator lookup, so a comparison typed on boxed values maps to the same
     * operator as on primitives. Null means there is no inline Java operator.
     */
    private String getOperatorNameFor(GenericFunction function) {
        String enumComparator = enumComparator(function);
        if (enumComparator != null) {
            return enumComparator;
        }
        return NameConverter.getJavaOperatorNameFor(
                function.withType(Types.substituteConstants(
                        function.type,
                        TypeUtilities.WRAPPER_NAME_TO_TYPE)));
    }

    @Override
    public boolean isInlined(GenericFunction function) {
        return getOperatorNameFor(function) != null;
    }

    @Override
    public void writeUnaryFunctionApplication(GenericFunction function, Expression[] arguments) {
        String operatorName = NameConverter.getJavaOperatorNameFor(function);
        if (operatorName != null) {
             output(" " + operatorName);
            write(arguments[1]);
        } else {
            writeFunctionApplication(arguments);
        }
    }

    @Override
    public void writeBinaryFunctionApplication(GenericFunction function, Expression[] arguments) {
        // arguments[1] and arguments[2] are the operands. A plus sign becomes "(a + b)", and the
        // parentheses keep precedence intact when the result is nested inside another operator.
        String operatorName = getOperatorNameFor(function);
        if (operatorName != null) {
            // Assignment operators are written without parentheses
            boolean parenthesise = !operatorName.matches("[+-]?=");
            if (parenthesise) {
                output("(");
            }
            write(arguments[1]);
            output(" " + operatorName + " ");
            write(arguments[2]);
            if (parenthesise) {
                output(")");
            }
        } else {
            writeFunctionApplication(arguments);
        }
    }

    @Override
    public void writeFunctionApplication(Expression[] arguments) {
        boolean isDotAccess = false;
        Symbol symbol0 = Expressions.asSymbol(arguments[0]);
        if (symbol0.equals(ChurchGrammarDelegate.DOT_SYMBOL)) {
            arguments = StatementWriter.replaceDot(arguments);
            isDotAccess = true;
        }
        GenericFunction genericFunction = StatementWriter.toGenericFunction(arguments[0]);
        if (isDotAccess
                || genericFunction.symbol.hasQualifier() && writer.isMethod(genericFunction.symbol)
                || env.isLocalMethod(genericFunction.symbol.name)
                || genericFunction.symbol.name.equals("get")
        ) {
            writeFunctionApplication(genericFunction, isDotAccess, arguments);
            return;
        }
        // A function value is applied one argument at a time
        write(arguments[0]);
        for (int i = 1; i < arguments.length; i++) {
            output("."  + FUNCTION_METHOD_NAME + "(");
            Expression argument = arguments[i];
            write(argument);
            output(")");
        }
    }

    /**
     * Compares the recorded arity with the supplied arguments, where arguments[0] is the function.
     * An unknown arity (-1), zero arguments or an exact match is written as one call. Too few
     * arguments produce a curried lambda around the call. Too many produce a full call followed by
     * ".of" applications for the rest.
     */
    private void writeFunctionApplication(
            GenericFunction genericFunction,
            boolean isDotAccess,
            Expression... arguments) {
        int arity = getFunctionArity(genericFunction);
        int numberOfProvidedArgument = arguments.length - 1;
        if ((arity == -1)
                || (numberOfProvidedArgument == 0)
                || (arity == numberOfProvidedArgument)) {
            writeFunctionApplication0(genericFunction, isDotAccess, arguments);
        } else if (arity > numberOfProvidedArgument) {
            // Partial application: the missing arguments become lambda parameters
            int difference = arity - numberOfProvidedArgument;
            Expression[] tempArguments = new Expression[difference];
            Type[] functionTypes = Types.functionToArray(genericFunction.type);
            for (int i = 0; i < difference; i++) {
                // The lowercase "$l" prefix keeps these names apart from the "$L" names that
                // localVarName gives to generic dependencies.
                String varName = "$l" + i;
                output(varName + " -> ");
                tempArguments[i] = Symbol.get(varName).withType(functionTypes[i + numberOfProvidedArgument]);
            }
            writeFunctionApplication0(genericFunction, isDotAccess, Arrays2.append(arguments, tempArguments));
        } else {
            // Surplus arguments are applied to the result one at a time
            int end = arity + 1;
            writeFunctionApplication0(genericFunction, isDotAccess, Arrays2.subArray(arguments, 0, end));
            Expression[] surplusArguments = Arrays2.subArray(arguments, end, arguments.length);
            for (Expression argument : surplusArguments) {
                writeArgs(new Expression[]{argument}, ".of(", ")");
            }
        }
    }

    /**
     * Chooses the callee text, then writes the argument list from the elements after the head. A
     * resolved generic function is called on its mapped name, or as a bare method when it maps to
     * "self", which is the enclosing anonymous object. Qualified symbols use the simplest
     * unambiguous name. Local names and dot accesses are handled below.
     */
    private void writeFunctionApplication0(
            GenericFunction genericFunction,
            boolean isDotAccess,
            Expression[] arguments) {
        String genericMethodName = getResolvedGenericName(genericFunction);
        if (genericMethodName != null) {
            // With no arguments a function-typed generic is passed as a method reference instead
            // of being called.
            if (arguments.length == 1 && arguments[0].type instanceof FunctionType) {
                output(getMethodLiteral(genericMethodName, genericFunction.symbol));
                return;
            }
            if (!genericMethodName.equals(SELF)) {
                output(genericMethodName);
                output(".");
            }
            output(NameConverter.toJavaName(genericFunction.symbol.name));
        } else {
            Symbol method = Expressions.asSymbol(arguments[0]);
            if (method instanceof QualifiedSymbol) {
                output(getSimplestUnambiguousSymbolName(method));
            } else {
                String methodName = method.name;
                boolean localMethod = env.isLocalMethod(method.name);
                boolean localParameter = env.isLocalParameter(method);
                boolean localVariable = env.isLocalVariable(method);

                // A name that is both a local variable and a local method holds an instance of a
                // local interface, so it is called as "var.name(...)". A name that is only a local
                // method is called bare. A local parameter or variable that is not a method is a
                // function object, so it is invoked through "of".
                if (!isDotAccess && (localParameter || localVariable || localMethod)) {
                    if (localMethod) {
                        String javaName = NameConverter.toJavaName(method.name);
                        if (localVariable) {
                            output(methodName + "." + javaName);
                        } else {
                           output(javaName);
                        }
                    } else /* local parameter */ {
                        output(methodName + "." + FUNCTION_METHOD_NAME);
                    }
                } else if (isDotAccess) {
                    // arguments[1] is the receiver after replaceDot, so this writes
                    // "receiver.member".
                    write(arguments[1]);
                    output(".");
                    output(NameConverter.toJavaName(methodName));
                    String rawTypeName = TypeUtilities.getRawTypeName(arguments[1].type);
                    // Field access takes no argument list
                    if (getContext().getClass2From(rawTypeName).getField(methodName, null) != null) {
                        return;
                    }
                    // Dropping the head moves the receiver into the head slot, so it is not
                    // repeated in the argument list written below.
                    arguments = Arrays.copyOfRange(arguments, 1, arguments.length);
                } else {
                    output(getSimplestUnambiguousSymbolName(method));
                }
            }
        }
        writeArgs(Expressions.getArgs(arguments), "(", ")");
    }
    
    /**
     * Names bound in the current lexical context take precedence over the writer's static table.
     * Null means the function is resolved by neither.
     */
    private String getResolvedGenericName(GenericFunction genericFunction) {
        return env.localGenericFunctionToName.getOrDefault(
            genericFunction,
            writer.genericFunctionSupport.staticGenericFunctionToName.get(genericFunction));
    }

    /**
     * Builds the parameter list of a static factory. Each local generic dependency becomes its
     * specialised interface type plus a name "$L0", "$L1", ... in array order.
     */
    private String argsString(GenericFunction[] genericFunctions) {
        int[] counts = {0};
        return Arrays2.arrayToString(genericFunctions, arg -> {
            Type specialisedInterface
                    = writer.genericFunctionSupport.getSpecialisedInterface(arg);
            String typeNameInJava
                    = new TypeUtilities.TypeToStringer(
                    c -> getContext().getSimplestUnambiguousClassName(c) ,
                    getContext(),
                    true).typeToString(specialisedInterface);

            return typeNameInJava + " "
                    + localVarName(counts[0]++);
        });
    }

    /**
     * For types with higher-kinded parts, the full type text goes into a HigherKindedType
     * annotation, which also registers that import. The declared Java type is the type with those
     * parts removed. Other types are returned unchanged.
     */
    private String getArgTypeString(Type arg) {
        String typeLiteral = getContext().typeToString(arg);
        if (Types.hasHigherKindedTypes(arg)) {
            getContext().addImportAndRegisterSimpleClassNameIfNecessary("church.lang.HigherKindedType");
            return "@HigherKindedType(\"" + typeLiteral + "\") " +  getContext().typeToString(Types.withoutHigherKindedTypes(arg));
        } else {
            return typeLiteral;
        }
    }

    /**
     * Records the interface before writing it. The method is marked generic in the class being
     * defined and its type is stored. A Class2 interface is built whose type parameters come from
     * interfaceType's arguments, its single abstract method type is set, and it is registered in
     * the context. The method name is added to interfacesAlreadyWritten. Then one line like
     * "public static interface I<A> {public R m(A a);}" is written.
     */
    private void writeInterface(
            String accessSpecifier,
            String interfaceName,
            Type interfaceType,
            Type returnType,
            String methodName,
            Symbol method,
            Type type,
            Expression... args) {
        getContext().registerSimpleClassNameFor(interfaceName);
        Class2 classCurrentlyBeingDefined = getContext().classCurrentlyBeingDefined;
        classCurrentlyBeingDefined.markAsGeneric(method.name);
        classCurrentlyBeingDefined.nameToType.put(method.name, type);

        Class2 interfac = Class2.createInterface(
                interfaceName,
                Expressions.getArgs(Types.applicationToList(interfaceType)));

        interfac.setTypeOfSingleAbstractMethodIfPresent(type);
        getContext().putNameToClass2(interfaceName, interfac);

        writer.interfacesAlreadyWritten.add(method.name);
        output(accessSpecifier + " static interface " + getContext().typeToString(interfaceType) + " {");
        String argList
                = Arrays2.arrayToString(
                args,
                arg -> {
                    return getArgTypeString(arg.type)
                            + " "
                            + Expressions.symbolName(arg);
                });

        output("public " + getContext().typeToString(returnType) + " " + methodName + argList + ";");
        output("}");
        output("\n");
    }

    /**
     * Writes the interface for a generic function unless it has already been written.
     */
    private void writeInterface(
            String accessSpecifier,
            Symbol self,
            Type type,
            String methodName,
            Expression[] nodeMethodsOrArgs,
            Type returnType) {
        // Interfaces are keyed by the symbol's name in the shared set, so a second definition with
        // the same name writes nothing.
        if (writer.interfacesAlreadyWritten.contains(self.name)) {
            return;
        }

        // Unlike the public writeInterface, the type parameters here are all type variables of the
        // function type, in Types.variableList order.
        String interfaceNameInJava = NameConverter.getInterfaceNameFromSymbol((QualifiedSymbol)self);
        writeInterface(
                accessSpecifier,
                interfaceNameInJava,
                Types.application(
                        TypeUtilities.javaTypeNameToChurchType(interfaceNameInJava),
                        Types.variableList(type)),
                returnType,
                methodName,
                self,
                type,
                nodeMethodsOrArgs);
    }

    /**
     * Only constants are changed, primitive names becoming wrapper types. Applications and type
     * variables pass through unchanged. Java type arguments cannot be primitives, and this result
     * is used as the visitor's type argument.
     */
    private Type wrapIfPrimitiveType(Type type) {
        if (type instanceof TypeConstant) {
            type = TypeUtilities.javaTypeNameToChurchType(
                    TypeUtilities.primitiveNameToWrapperName(
                            (String) ((TypeConstant) type).value));
        }
        return type;
    }

    /**
     * Renders each parameter as "Type name" using the expression's type, joined by
     * Arrays2.arrayToString's default delimiters.
     */
    private String getTypedArgList(Expression[] params) {
        return Arrays2.arrayToString(
                params,
                expression -> getContext().typeToString(expression.type) + " " + Expressions.asSymbol(expression));
    }

    /**
     * No parameters gives "" rather than "<>". ["A", "B"] gives "<A, B>".
     */
    private String getTypeParamString(String[] genericTypeParameters) {
        if (genericTypeParameters.length == 0) {
            return "";
        }
        return Arrays2.arrayToString(
                genericTypeParameters,
                "<",
                ">",
                ", ",
                s -> s);
    }

    /**
     * Emits a single-constructor class: public final fields, a constructor assigning each field
     * from the parameter of the same name, and a static factory named after the constructor that
     * returns a new instance. Exactly one constructor is expected; with none, constructors[0]
     * throws. Text goes straight into the chosen writer buffer, not through output().
     */
    private void writeConcreteClassDefinition(Class2 c) {

        String genericTypeParams = getTypeParamString(c.genericTypeParameters);
        boolean innerClass = !getContext().className.equals(c.name);

        String simpleInternalName = c.name.simpleName;
        String bufferClassName =
                innerClass
                        ? Strings.innerClassName(simpleInternalName)
                        : simpleInternalName;
        // Inner classes go to the main buffer, the top-level class to the class initialiser buffer
        StringBuilder writerBuffer
                = innerClass
                ? writer.buffer
                : writer.classInitBuffer;
        // Definitions end with "}", so this tells writeStatement to skip the trailing semicolon
        // once.
        writer.semicolonAlreadyWritten = true;
        for (Field2 f : c.fields) {
            writerBuffer.append("public final " + getContext().typeToString(f.type) + " " + f.name + ";");
        }
        writerBuffer.append("\n");
        String constructorNameInJava = "public " + bufferClassName;
        writerBuffer.append(constructorNameInJava);
        Class2.Constructor constructor = c.constructors[0];

        String constructorArgs = getTypedArgList(constructor.getArgs());
        writerBuffer.append(constructorArgs);
        writerBuffer.append(" {");
        for (Field2 f : c.fields) {
            writerBuffer.append("this." + f.name + " = " + f.name + ";");
        }
        writerBuffer.append("}");
        writerBuffer.append("\n");
        // Static factory method named after the constructor
        String factoryNameInJava = NameConverter.toJavaName(constructor.symbol.name);
        // For a generic Box<T> with constructor box(T x), this yields roughly "public static <T>
        // Box<T> box(T x) {return new Box<>(x);}".
        String factory = "public static " + genericTypeParams + " " + bufferClassName + genericTypeParams + " " + factoryNameInJava;
        writerBuffer.append(factory);
        constructorArgs = getTypedArgList(constructor.getArgs());
        writerBuffer.append(constructorArgs);
        writerBuffer.append(" {");
        writerBuffer.append("return new " + bufferClassName + (c.isGeneric() ? DIAMOND_OPERATOR : ""));
        Expression[] args = constructor.getArgs();
        String argList = Arrays2.arrayToString(args, expression -> Expressions.asSymbol(expression).name);
        writerBuffer.append(argList);
        writerBuffer.append(";");
        writerBuffer.append("}");
        writerBuffer.append("\n");
    }

    /**
     * Adds one type parameter after the class's own. "Visitor" with ["T"] and "S" gives
     * "Visitor<T, S>".
     */
    private String getClassNameWithTypeParams(
            String name,
            String[] typeParams,
            String newTypeParameter) {
        return name + getTypeParamString(Arrays2.append(typeParams, new String[]{newTypeParameter}));
    }

    /**
     * Encodes a multi-constructor type with the visitor pattern. The visitor interface has one
     * default method per constructor that returns null, plus get and getOrDefault. An abstract
     * accept method and, for each constructor, a static factory returning an anonymous subclass
     * whose accept calls the matching visitor method with the constructor's arguments complete it.
     */
    private void writeAbstractClassDefinition(Class2 c) {
        String simpleName = Strings.getNestedSimpleName(c.name.simpleName);
        String genericTypeParams = getTypeParamString(c.genericTypeParameters);
        String genericClassName = simpleName + genericTypeParams;
        String visitorName = StatementWriter.VISITOR_INNER_CLASS_NAME;
        String returnTypeVarName = "S";
        String visitorNameWithGeneric
                = getClassNameWithTypeParams(visitorName, c.genericTypeParameters, returnTypeVarName);
        output("public interface " +  visitorNameWithGeneric + " {");
        // get calls accept and falls back to defaultImplementation when the case method returned
        // null. A handled case that really returns null therefore reaches the fallback as well.
        output("default S get(" + genericClassName + " receiver) {");
        output(returnTypeVarName + " result = receiver.accept(this);");
        output("return result == null ? " + DEFAULT_METHOD_NAME_FOR_VISITOR + "(receiver) : result;");
        output("}" + "\n");

        output("default S getOrDefault(" + genericClassName + " receiver, S defaultValue) {");
        output(returnTypeVarName + " result = receiver.accept(this);");
        output("return result == null ? " + "defaultValue" + " : result;");
        output("}" + "\n");

        // One visitor method per constructor
        Class2.Constructor[] nodeMethods = c.constructors;
        for (Class2.Constructor constructor : nodeMethods) {
            Expression[] args = constructor.getArgs();
            String methodName = NameConverter.toJavaName(constructor.symbol.name);
            String signature = getTypedArgList(args);
            output("default S " + methodName + signature + " {return null;}" + "\n");
        }
        String exception = "throw new UnsupportedOperationException()";
        // The fallback throws unless the visitor overrides defaultImplementation, so an unhandled
        // case fails through get but not through getOrDefault.
        output("default S " + DEFAULT_METHOD_NAME_FOR_VISITOR + "(" + genericClassName + " e" + ") {" + exception + ";}");
        output("}");
        output("\n");
        output("public abstract <S> S accept(" + visitorNameWithGeneric + " visitor);");
        output("\n");
        // One static factory per constructor
        for (Class2.Constructor constructor : nodeMethods) {
            Expression[] args = constructor.getArgs();
            String methodName = NameConverter.toJavaName(constructor.symbol.name);
            String signature = getTypedArgList(args);
            output("public "+ "static " + genericTypeParams + " " + genericClassName + " " + methodName + signature + " {");
            // For a Shape with constructor circle(r), this yields an object whose accept(v)
            // returns v.circle(r).
            output("return new " + genericClassName + "() {");
            output("public <S> S accept(" + visitorNameWithGeneric + " visitor) {");
            output("return " +
                    "visitor." + methodName +
                    Arrays2.arrayToString(args, expression -> Expressions.asSymbol(expression).name)
                    + ";");
            output("}");
            output("};");
            output("}");
            output("\n");
        }
        writer.semicolonAlreadyWritten = true;
    }

    private void writeClassDefinition(Class2 c) {
        // A type with zero or one constructor becomes a plain class; two or more use the visitor
        // encoding.
        if (c.constructors.length <= 1) {
            writeConcreteClassDefinition(c);
        } else {
            writeAbstractClassDefinition(c);
        }
    }

    @Override
    public void writeTypeDefinition(Class2 c) {
        if (c.isEnum) {
            String s = Strings.getNestedSimpleName(c.name.simpleName);
            output("public static enum "
                    + s
                    + " "
                    + Arrays2.arrayToString(c.constructors, "{", "}", ", " , constructor -> constructor.symbol.name)
                    + "\n");
            writer.semicolonAlreadyWritten = true;
        } else {
            String genericTypeParams = getTypeParamString(c.genericTypeParameters);
            if (shouldMakeInnerClass(getContext().className.simpleName, c.name.simpleName)) {

                String simpleName = Strings.getNestedSimpleName(c.name.simpleName);
                String abstractModifier
                        = c.isAbstract ? "abstract " : "";
                output("public "
                        + abstractModifier
                        + "static class "
                        + simpleName
                        + genericTypeParams
                        + " {");
                writeClassDefinition(c);
                output("}");
                output("\n");
            } else {
                writeClassDefinition(c);
            }
        }
    }

    /**
     * A visitor case "circle r -> body" has lambda.var circle applied to r. It becomes ["circle",
     * a function r -> body] and turns into the visitor method circle(r). A lone symbol that no
     * class defines, such as x in "x -> 0", becomes defaultImplementation, with the whole lambda
     * taking the receiver as x.
     */
    private Expression[] convert(Lambda lambda) {
        Expression[] cases = Expressions.applicationToArray(lambda.var);
        Expression visitation = cases[0];
        if (cases.length == 1) {
            // A lone unknown name is the catch-all case
            if (visitation instanceof Symbol
                    && getContext().getDefiningClassNameForMethodOrAbstractMethod(((Symbol) visitation).name) == null) {
                return new Expression[] {new Symbol(DEFAULT_METHOD_NAME_FOR_VISITOR), lambda};
            }
        }
        Expression _implements = Expressions.typedFunction(Expressions.getArgs(cases), lambda.exp);
        return new Expression[] {visitation, _implements};
    }

    /**
     * Returns get, getOrDefault and every constructor name of the class, or an empty set when the
     * class is unknown. Treating these as local methods makes calls to them inside a visitor bare
     * calls on the visitor object.
     */
    private Set<String> getAdditionalNamesOccludedByVisitor(String symbolType) {
        Class2 class2 = getContext().getClass2(symbolType);
        if (class2 == null) return Collections.emptySet();
        return Stream.concat(
                Stream.of(INHERITED_VISITOR_METHODS),
                Arrays.stream(class2.constructors).map(c -> c.symbol.name)).collect(Collectors.toSet());
    }

    @Override
    public void writeVisitor(Expression arg) {
        Type[] exps = Types.applicationToArray(arg.type);
        Type[] functionTypes = Types.functionToArray(exps[1]);
        Type returnType = functionTypes[1];
        Type functionType = wrapIfPrimitiveType(returnType);

        Type[] applicationTypes = Types.applicationToArray(functionTypes[0]);
        Type[] objectTypes = Arrays.copyOfRange(applicationTypes, 1, applicationTypes.length);
        Type baseType =
                Types.constant(
                        StatementWriter.getVisitorNameFromBaseName(
                                Types.getFun(functionTypes[0]).toString()));
        Type interfaceType = Types.application(Types.application(baseType, objectTypes), functionType);
        // Nested classes appear with "$" in their binary names, and Java source refers to them
        // with ".".
        String visitorFullNameWithTypeParams = getContext().typeToString(interfaceType).replace('$', '.');
        output("new " + visitorFullNameWithTypeParams +"() {");
        String logicalClassName = TypeUtilities.getRawTypeName(functionTypes[0]);
        Set<String> additionalNamesOccludedByVisitor = getAdditionalNamesOccludedByVisitor(logicalClassName);
        // Built with withEnvironment, so the case methods go to the writer's main buffer.
        JavaEncoder lifted = withEnvironment(env.withAdditionalLocalMethods(additionalNamesOccludedByVisitor));
        Expression[] elements = Expressions.elements(arg);
        for (Expression element : elements) {
            Expression[] nameAndDefinition
                    = convert((Lambda) element);
            lifted.writeFunctionDefinition(
                    (Symbol) nameAndDefinition[0],
                    nameAndDefinition[1],
                    false,
                    true,
                    functionType);
        }
        output("}");
    }

    @Override
    public void writeVisitorLiteralGet(Symbol self, Expression arg) {
        output(self + ".accept(");
        this.writeVisitor(arg);
        output(")");
    }

    private void writeBodyOrBlock(Expression body, boolean writeBlock) {
        if (writeBlock) {
            writeBlock(body);
        } else {
            write(body);
        }
    }

    /**
     * Maps the function itself to "self" and dependency i to "$Li". Inside the generated anonymous
     * class, "self" makes writeFunctionApplication0 emit a bare call to the object's own method,
     * and the "$Li" names are the factory's parameters.
     */
    private LexicalContext getLexicalContextWithLocalGenerics(
            GenericFunction selfName,
            GenericFunction[] nodeMethodsOrArgs) {
        Map<GenericFunction, String> functionNameMap = new HashMap<>();
        if (selfName != null) {
            functionNameMap.put(selfName, SELF);
        }

        for (int i = 0; i < nodeMethodsOrArgs.length; i++) {
            functionNameMap.put(nodeMethodsOrArgs[i], localVarName(i));
        }
        return env.withAdditionalLocalGenericFunctionToName(functionNameMap);
    }

    /**
     * Produces "ReturnType prefix(Type a, ...)" for an anonymous class method, using safe names
     * for the parameters.
     */
    private String getSignature(
            Type type,
            String prefix,
            Expression[] additionalArguments) {
        String argList =
                Arrays2.arrayToString(
                        additionalArguments,
                        expression -> getContext().typeToString(expression.type) + " " + StatementWriter.safeSymbolName(expression));
        return getContext().typeToString(type, true) + " " + prefix + argList;
    }

    /**
     * Unqualified symbols default to this file's class name and so count as defined here. A
     * qualified symbol counts only when its qualifier equals that name.
     */
    public boolean isDefinedInThisFile(Symbol method) {
        String className = getContext().className.name;
        return className.equals(method.getQualifierOrDefault(className));
    }

    /**
     * Registering the parameters as local parameters makes calls to them inside the body come out
     * as "p.of(x)". Expression bodies are written inline; anything else is written as a block.
     */
    private void writeFinalLambdaBody(Expression[] arguments, Expression body) {
        List<Symbol> collect
                = Arrays.stream(arguments).map(StatementWriter::safeAsSymbol).collect(Collectors.toList());
        JavaEncoder environment
                = withEnvironment(
                env
                        .withAdditionalLocalParameters(collect));
        boolean writeBlock
                = !StatementWriter.isExpression(body);
        environment
                .writeBodyOrBlock(
                        body,
                        writeBlock);
    }

    /**
     * One parameter gives "x -> body"; several are joined into a single multi-parameter Java
     * lambda.
     */
    private void writeNaryLambda(Expression[] arguments, Expression body) {
        String lhs
                = arguments.length == 1
                ? StatementWriter.safeSymbolName(arguments[0])
                : Arrays2.arrayToString(arguments, StatementWriter::safeSymbolName);
        output(lhs + " -> ");
        writeFinalLambdaBody(arguments, body);
    }

    @Override
    public void writeLambda(Expression[] arguments, Expression body) {
        for (Expression argument : arguments) {
            output(StatementWriter.safeSymbolName(argument) + " -> ");
        }
        writeFinalLambdaBody(arguments, body);
    }

    /**
     * Writes "new I<T>(){public R name(args) {...}}" with the body always in braces.
     */
    private void writeAnonymousFunction(
            String prefix,
            String genericTypeParam,
            Expression[] nodeMethodsOrArguments,
            Expression body,
            String interfaceName) {
        output("new " + interfaceName + genericTypeParam + "()");
        output("{");
        String signature = getSignature(body.type, prefix, nodeMethodsOrArguments);
        output("public " + signature + " ");
        boolean writeBlock = true;
        writeBodyOrBlock(body, writeBlock);
        output("}");
    }

    /**
     * The caller passes whether the function refers to itself. A Java lambda cannot call its own
     * method by a bare name, so self-referential functions get an anonymous class, where the
     * "self" mapping resolves to that method.
     */
    private void writeAnonymousFunction(
            String methodName,
            Expression[] arguments,
            Expression body,
            boolean shouldIncludeSignature,
            String interfaceName) {
        if (!shouldIncludeSignature) {
            writeNaryLambda(arguments, body);
        } else {
            writeAnonymousFunction(methodName, "", arguments, body, interfaceName);
        }
    }

    /**
     * The counter lives on the shared writer, so names "I0", "I1", ... are unique across all
     * encoders made from it.
     */
    private String createLocalInterfaceName() {
        return "I" + writer.localInterfaceCount++;
    }

    /**
     * Writes a local function as a variable holding an anonymous implementation of a freshly written local interface.
     */
    private void writeLocalFunction(
            Symbol method,
            Expression[] arguments,
            Type returnType,
            Expression body) {
        // The local interface's type parameters are the type variables of the function's own type.
        Type type0 = method.type;
        String genericTypeParams =
                getTypeParamString(
                        Arrays.stream(Types.variables(type0)).map(n -> n.name).toArray(String[]::new));

        QualifiedSymbol interfaceSymbol
                = QualifiedSymbol.get(
                Expression.UNKNOWN_ORIGIN,
                type0,
                getContext().classCurrentlyBeingDefined.name.name,
                createLocalInterfaceName());

        String interfaceNameInJava = NameConverter.getUnqualifiedInterfaceNameFromSymbolName(interfaceSymbol.name);

        String functionName = NameConverter.toJavaName(method.name);
        // The interface goes to the writer's local interface buffer, away from the method body
        // currently being written, and is marked private.
        withBuffer(writer.localInterfaceBuffer)
                .writeInterface(
                        "private",
                        interfaceSymbol,
                        interfaceSymbol.type,
                        functionName,
                        arguments,
                        body.type);
        // Declares "IName<T> f = ", and writeAnonymousFunction completes it with "new
        // IName<T>(){...}". Later statements call it as "f.name(...)".
        output(interfaceNameInJava + genericTypeParams + " " + method + " = ");
        writeAnonymousFunction(
                functionName,
                genericTypeParams,
                arguments,
                body,
                interfaceNameInJava);
    }

    /**
     * Writes a function definition as a method, or as a local function when nested.
     */
    private void writeFunctionDefinition(
            Symbol method,
            Expression arg,
            boolean isStaticMethod,
            Expression body,
            Expression[] nodeMethodsOrArgs,
            boolean isNested,
            boolean isVisitorMethod,
            Type type) {
        // Nested definitions outside visitors become local functions. Otherwise the generic
        // functions the definition depends on are split into static and local ones. Static ones
        // have their definitions written into the static generic references buffer. A generic
        // function with local generic dependencies becomes a static factory taking those
        // dependencies and returning the function. Anything else becomes an ordinary method. Both
        // forms are registered with the class and context.
        Class2 classCurrentlyBeingDefined = getContext().classCurrentlyBeingDefined;
        Type type0 = arg.type;
        TypeSymbol[] typeVariables
                = Types.variables(type0);
        String functionName = NameConverter.toJavaName(method.name);
        if (isNested && !isVisitorMethod) {
            writeLocalFunction(method, nodeMethodsOrArgs, type, body);
            return;
        }
        GenericFunction genericFunction = GenericFunction.create(type0, method);
        List<GenericFunction> dependencies
                = writer.genericFunctionSupport.dependencies(arg);
        // Self-reference decides later between an anonymous class and a lambda, and the self entry
        // is left out of the shared dependencies.
        boolean isSelfReferential = dependencies.contains(genericFunction);
        GenericFunction[] sharedDependencies
                = dependencies.stream().filter(genericFunction1 ->
                        getContext().isGeneric(genericFunction1.symbol) && (!genericFunction1.equals(genericFunction))
                ).toArray(GenericFunction[]::new);
        GenericFunction[] staticGenericFunctions
                = Arrays.stream(sharedDependencies).filter(StatementWriter::isStaticGeneric).toArray(GenericFunction[]::new);
        GenericFunction[] localGenericFunctions
                = Arrays.stream(sharedDependencies).filter(StatementWriter::isLocalGeneric).toArray(GenericFunction[]::new);
        this.writer.genericFunctionSupport.spewGenericFunctionDefinitions(
                withBuffer(this.writer.staticGenericMethodReferences),
                arg,
                staticGenericFunctions);

        if (StatementWriter.isGeneric(Types.functionToList(type0)) && localGenericFunctions.length != 0 && !isVisitorMethod) {
            // The local generic dependencies become parameters of a static factory returning the function
            if (isDefinedInThisFile(method)) {
                writeInterface(
                        "public",
                        method,
                        type0,
                        functionName,
                        nodeMethodsOrArgs,
                        body.type);
            }
            // The factory returns the specialised interface, and its parameters are the
            // dependencies' specialised interfaces, named "$L0", "$L1", ....
            Type localGenericFunctionType
                    = writer.genericFunctionSupport.getSpecialisedInterface(genericFunction);
            String escapingDependencyArgs = argsString(localGenericFunctions);
            String myType = getContext().typeToString(localGenericFunctionType);
            String genericTypeParams = Arrays2.arrayToString(typeVariables, "<", ">", ", ", tp -> tp.name);
            output("public static " + genericTypeParams + " " + myType + " " + functionName + escapingDependencyArgs + " " + "{");
            output("return ");

            // Records the parameter count as the arity, so writeFunctionApplication can detect
            // partial and surplus application of this name.
            classCurrentlyBeingDefined.putMethodArity(functionName, nodeMethodsOrArgs.length);

            LexicalContext lexicalContext
                    = getLexicalContextWithLocalGenerics(
                    genericFunction,
                    localGenericFunctions);
            withEnvironment(lexicalContext)
                    .writeAnonymousFunction(
                            functionName,
                            nodeMethodsOrArgs,
                            body,
                            isSelfReferential,
                            myType);
            output(";}");
            Type[] args
                    = Arrays.stream(localGenericFunctions)
                    .map(writer.genericFunctionSupport::getSpecialisedInterface)
                    .toArray(Type[]::new);
            // The registered type is the dependencies' interfaces leading to the specialised
            // interface. This matches the factory's real signature, not the original function
            // type.
            Type methodType
                    = Types.function(args, localGenericFunctionType);
            Method2 value
                    = new Method2(classCurrentlyBeingDefined, typeVariables, functionName, methodType);
            classCurrentlyBeingDefined.registerMethod(method.name, methodType, value);
            getContext().registerStaticMethod(method, methodType, getContext().className.name);
        } else {
            // Visitor methods never declare type parameters, because they implement an interface
            // method. The "> " delimiter adds the space that separates the parameters from the
            // signature.
            String genericTypeParam
                    = !isVisitorMethod && typeVariables.length != 0
                    ? Arrays2.arrayToString(typeVariables, "<", "> ", ", ", tp -> tp.name)
                    : "";
            String staticModifier
                    = isStaticMethod ? "static " : "";
            output(
                    "public "
                            + staticModifier
                            + genericTypeParam
                            + getSignature(type, functionName, nodeMethodsOrArgs)
                            + " ");
            // Adding the method's own name as a local method makes recursive calls in the body
            // come out as bare method calls.
            Set<String> localMethodNames
                    = Collections.singleton(method.name);
            withEnvironment(env.withAdditionalLocalMethods(localMethodNames))
                    .writeBodyOrBlock(body, true);
            getContext().registerStaticMethod(genericFunction.symbol, genericFunction.type, getContext().className.name);
            Method2 value
                    = new Method2(classCurrentlyBeingDefined, typeVariables, functionName, genericFunction.type);
            classCurrentlyBeingDefined.registerMethod(
                    method.name,
                    genericFunction.type,
                    value);
        }
        output("\n");
        writer.semicolonAlreadyWritten = true;
    }

    @Override
    public void writeFunctionDefinition(
            Symbol methodName,
            Expression funcDef, boolean isStaticMethod,
            boolean isVisitorMethod,
            Type type) {
        Expression[] flatten = Expressions.functionToArray(funcDef);
        Expression body = flatten[flatten.length - 1];
        Expression[] nodeMethodsOrArgs = Arrays2.subArray(flatten, 0, flatten.length - 1);
        // Anything below the top-level context counts as nested, which sends non-visitor
        // definitions to writeLocalFunction.
        boolean isNested = !env.isTopLevel();
        List<Symbol> nodeArgs
                = Arrays.stream(nodeMethodsOrArgs).map(Expressions::asSymbol).collect(Collectors.toList());
        JavaEncoder lifted
                = withEnvironment(
                env
                        .withAdditionalLocalParameters(nodeArgs)
                        .withAdditionalTypeParameters(Types.variableList(funcDef.type)));
        lifted.writeFunctionDefinition(methodName, funcDef, isStaticMethod, body, nodeMethodsOrArgs, isNested, isVisitorMethod, type);
    }

    @Override
    public String staticVarName(int arg) {
        return "$S" + arg;
    }


    @Override
    public void writeVariableDeclaration(Symbol symbol, Expression body) {
        Type type = body.type;

        String typeString = getContext().typeToString(type);

        if (symbol instanceof QualifiedSymbol) {
            assert symbol.getQualifierOrDefault(null).equals(getContext().className.name);
            output("public static final ");
            Class2 c = getContext().classCurrentlyBeingDefined;
            c.fields = Arrays2.append(c.fields, new Field2(c, symbol.name, type));
            GenericFunction[] staticGenericFunctions = writer.genericFunctionSupport.dependencies(body).stream()
                    .filter(f -> getContext().isGeneric(f.symbol) && StatementWriter.isStaticGeneric(f)).toArray(GenericFunction[]::new);
            writer.genericFunctionSupport.spewGenericFunctionDefinitions(withBuffer(writer.staticGenericMethodReferences), body, staticGenericFunctions);
        }
        output(typeString + " " + symbol.name + " = ");

        write(body);
    }

    @Override
    public void writeStaticVariable(Type type, String name, String value) {
        output("private static final " + getContext().typeToString(type) + " " + name + " = " + value + ";");
    }

    /**
     * Writes a block of statements.
     *
     * @param body A 'block' consisting of statements
     * @param onOwnLine Whether braces may be omitted
     * @param nested Whether braces are always written
     * @param returnValue Whether the last statement returns its value
     */
    private void writeBlock(Expression body, boolean onOwnLine, boolean nested, boolean returnValue) {
        // Braces are used when nested, or when there are several statements and onOwnLine is
        // false.
        List<Expression> expressions = StatementWriter.statementList(body);
        boolean useBraces = nested || (!onOwnLine && expressions.size() > 1);
        if (useBraces) {
            List<Expression> blocks
                    = ExpressionMatcher.match0(ExpressionMatcher.BLOCK_EXP, body);
            // A braced body that is itself a block expression is unwrapped and written once, which
            // avoids doubled braces.
            if (!blocks.isEmpty()) {
                Expression body1 = blocks.get(0);
                writeBlock(body1, onOwnLine, nested, returnValue);
                return;
            }
        }
        // environment grows as statements are written, so each statement sees the declarations
        // before it. Encoders made by withEnvironment write to the writer's main buffer.
        JavaEncoder environment = this;
        if (useBraces) {
            output("{");
        }
        int numberOfExpressions = expressions.size();
        for (int i = 0; i < numberOfExpressions; i++) {
            Expression exp = expressions.get(i);

            List<Expression> variableDeclaration
                    = ExpressionMatcher.match0(ExpressionMatcher.VARIABLE_DEFINITION, exp);
            if (!variableDeclaration.isEmpty()) {
                Symbol variableName = (Symbol)variableDeclaration.get(0);
                // A name bound to a lambda becomes a local method before its own statement is
                // written, so recursive calls inside it resolve. After the statement it is also a
                // local variable, giving the "var.name(...)" call form.
                if (variableDeclaration.get(1) instanceof Lambda) {
                    environment
                            = environment.withEnvironment(environment.env.withAdditionalLocalMethods(variableName.name));
                }
            }

            // Only the last statement returns. A nested block is written in returning form, an if
            // statement returns from each branch, a trailing declaration is followed by "return
            // name;", and anything else gets "return ".
            if (returnValue && i == numberOfExpressions -1) {
                List<Expression> blocks
                        = ExpressionMatcher.match0(ExpressionMatcher.BLOCK_EXP, exp);
                if (!blocks.isEmpty()) {
                    Expression body1 = blocks.get(0);
                    environment.writeBlock(body1, true, false, true);
                } else {

                    List<Expression> expressions1
                            = ExpressionMatcher.match0(ExpressionMatcher.IF_EXP, exp);

                    if (!expressions1.isEmpty()) {
                        environment.writeIf(
                                expressions1.get(0),
                                expressions1.get(1),
                                expressions1.get(2),
                                true,
                                true);
                    } else {
                        if (!variableDeclaration.isEmpty()) {
                            // A trailing definition returns the defined variable
                            environment.write(exp);
                            output(";");
                            output("return ");
                            output(variableDeclaration.get(0).toString());
                        } else {
                            output("return ");
                            environment.write(exp);
                        }
                        output(";");
                    }
                }
            } else {
                environment.write(exp);
                if (!variableDeclaration.isEmpty()) {
                    Symbol variableName = (Symbol)variableDeclaration.get(0);
                    // Other declarations become local variables only after being written, so their
                    // own initialiser does not refer to them as locals.
                    environment = environment.withEnvironment(environment.env.withAdditionalLocalVariable(variableName));
                }

                // If statements carry no trailing semicolon
                if (ExpressionMatcher.match0(ExpressionMatcher.IF_EXP, exp).isEmpty()) {
                    output(";");
                }
            }
        }
        if (useBraces) {
            output("}");
        }
    }

    @Override
    public void writeBlock(Expression arg) {
        boolean onOwnLine = false;
        boolean nested = true;
        writeBlock(
                arg,
                onOwnLine,
                nested,
                !PrimitiveOperatorTypes.VOID.equals(arg.type));
    }

    @Override
    public void writeStatement(Expression expression) {
        write(expression);
        if (!writer.semicolonAlreadyWritten) {
            output(";");
        } else {
            writer.semicolonAlreadyWritten = false;
        }
    }

    /**
     * Array types return the full type text, because their element type is part of the name; any
     * other constant returns the given name unchanged.
     */
    private String typeNameOrDefault(Type type, String name, TypeConstant arg) {
        if (arg.value.equals(CompilationContext.ARRAY_TYPE_NAME)) {
            return getContext().typeToString(type);
        }
        return name;
    }

}
