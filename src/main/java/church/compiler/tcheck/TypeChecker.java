/*
 * Infers a type for every node of an expression tree and returns a copy of the tree with each node
 * carrying its resolved type. The public constructor builds a HindleyMilner engine with a
 * canonicalizer and an assignability predicate, then configure registers rules that pair an
 * ExpressionMatcher with an action. getTypedExpression resets the per-run state, runs an Analyser
 * over the tree, and reads back what was stored through submit. The identity maps
 * expressionToMutableType and transformations, and the variableFactory field, are shared by the
 * rules, the Analyser and the final copy step. The dot rule may rewrite a node, and every later
 * lookup follows that rewrite.
 */
package church.compiler.tcheck;

import church.compiler.expr.Application;
import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Many;
import church.compiler.expr.Symbol;
import church.compiler.gen.CompilationContext;
import church.compiler.gen.NameConverter;
import church.compiler.gen.StatementWriter;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.reflect.Class2;
import church.compiler.type.Type;
import church.compiler.type.Types;
import church.compiler.util.Diagnostics;
import church.compiler.util.IdentityHashSet;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * The type checker attempts to reify all type variables to
 * concrete types, using Hindley-Milner inference.
 */

public class TypeChecker {
    private static final Logger LOG = LogManager.getLogger(TypeChecker.class);


    // FIXME: Do we really need this?  We could just delegate directly to
    // hindley milner for this.
    private static final HindleyMilner.AssignablePredicate ASSIGNABLE_PREDICATE
            = (String expected,
               String found) -> {

        // TODO: Expand this to generic wildcard types in Java
        if (Object.class.getName().equals(expected)) {
            // Any found type is accepted where java.lang.Object is expected, before any name
            // conversion is done.
            return true;
        }

        /* Ultimately not a good idea.  Conversions to/from boxed/unboxed types
           should be made using a CAST function. */
        String realExpected = TypeUtilities.wrapperNameToPrimitiveName(expected, expected);
        // Both names pass through wrapperNameToPrimitiveName with themselves as the fallback
        // argument, so the checks below compare the converted names.
        String realFound = TypeUtilities.wrapperNameToPrimitiveName(found, found);
        if (Objects.equals(realFound, realExpected)) {
            return true;
        }
        // Widening is one-way: expected double with found int gives true, but expected int with
        // found double falls through to false.
        if (realExpected.equals("double") && realFound.equals("int")) {
            return true;
        }
        if (realExpected.equals("long") && realFound.equals("int")) {
            return true;
        }

        // A found array type name is accepted wherever the varargs marker name is expected,
        // whatever its member type.
        if (realExpected.equals("<VarArgsTypeName>") &&
        realFound.equals("<ArrayTypeName>")) {
            // TODO: Expand this to include checking the member type of the
            // array
            return true;
        }

        // Every other pair is rejected; for example, expected float with found int reaches this
        // line.
        return false;
    };

    /**
     * Error support used by the context-free constructor: types are shown with toString and carry
     * no source position or resource path.
     */
    private static final HindleyMilner.ErrorMessageSupport UNKNOWN_ORIGIN
            = new HindleyMilner.ErrorMessageSupport() {
        @Override
        public String resourcePath() {
            return "Unknown file";
        }

        @Override
        public String[] annotate(MutableType expected,
                                 MutableType found) {
            return new String[] {
                expected.toString(),
                found.toString()
            };
        }

        @Override
        public String errorString(MutableType key) {
            return key.toString();
        }

        @Override
        public String getErrorLocationDescriptor() {
            return "<Unknown>";
        }

        @Override
        public void printLocationAsASCIIGraphic() {
            System.out.println("<Not implemented>");
        }
    };

    /**
     * The compilation context; the package-private constructor leaves it null.
     */
    public final CompilationContext context;
    /**
     * Builds error support for an expected and found expression pair, so that unification errors
     * can point at source text.
     */
    public final HindleyMilner.ErrorMessageSupportFactory emsFactory;
    public final HindleyMilner hindleyMilner;
    /**
     * Rules are filled only by configure, so a checker built with the package-private constructor
     * has none.
     */
    public final List<Rule<MutableType>> rules;

    /**
     * Replaced at the start of each getTypedExpression run. The rule lambdas and the canonicalizer
     * read this field when they run, so they always use the current run's factory.
     */
    public Supplier<MutableType.Variable> variableFactory;

    /**
     * The canonicalizer and the predicate passed here decide how HindleyMilner compares types;
     * configure runs last to register the rules.
     */
    public TypeChecker(CompilationContext context) {
        this.context = context;
        this.emsFactory = supportFactory(context);
        this.rules = new ArrayList<>();
        this.variableFactory = MutableTypes.createTypeVariableFactory();
        this.hindleyMilner = new HindleyMilner(canonicalizer(context), ASSIGNABLE_PREDICATE);
        configure();
    }

    /**
     * Builds a checker with no context and no rules; every error report falls back to
     * UNKNOWN_ORIGIN.
     */
    TypeChecker() {
        this.context = null;
        this.emsFactory = (expected, found) -> UNKNOWN_ORIGIN;
        this.rules = new ArrayList<>();
        this.variableFactory = MutableTypes.createTypeVariableFactory();
        this.hindleyMilner = new HindleyMilner();
    }

    /**
     * Placeholder type returned by the rules for imports, generic function definitions and type
     * definitions.
     */
    private static final MutableType UNKNOWN_MUTABLE_TYPE = MutableTypes.constant("Unknown");

    private static final boolean MAP_BASED_MUTABLE_TYPING = true;

    public static final boolean ALLOW_TYPE_CHECKER_TO_MODIFY_AST = true;

    /**
     * Stores the type by node identity and returns it, so callers can record and return in one
     * step; a second submit for the same node replaces the first.
     */
    public MutableType submit(Expression expression,
                              MutableType type) {
        this.expressionToMutableType.put(expression, type);
        return type;
    }

    /**
     * Keyed by identity, so two equal-looking sub-expressions at different places in the tree keep
     * separate types.
     */
    private final Map<Expression, MutableType> expressionToMutableType
        = new IdentityHashMap<>();
    /**
     * Maps an original dot application to the application it was rewritten into; getTypeFor and
     * the final copy look up through it.
     */
    private final Map<Expression, Expression> transformations
        = new IdentityHashMap<>();

    /**
     * Pairs each generic parameter name with the matching type argument; element 0 of the
     * application is its head. For names [A, B] and the application (C X Y), the map is A to X and
     * B to Y.
     */
    private static Map<String, MutableType> getNameToTypeMap(
        String[] parameterNames,
        MutableType.Application visitorType) {
        final int n = parameterNames.length;
        final int argCount = visitorType.elements.length - 1;
        assert n == argCount;
        final Map<String, MutableType> nameToType = new HashMap<>();
        for (int i = 0; i < n; ++i) {
            nameToType.put(parameterNames[i], visitorType.elements[i + 1]);
        }
        return nameToType;
    }

    /**
     * Rebuilds the type with each constant name passed through wrapperNameToPrimitiveName.
     * Variables are returned as the same instance, so variables shared within the type stay
     * shared.
     */
    private static MutableType replaceWrapperTypesWithPrimitives(MutableType
                                                                     mutableType) {
        return mutableType.accept(new MutableType.Visitor<MutableType>() {
            @Override
            public MutableType visit(MutableType.Variable variable) {
                return variable;
            }

            @Override
            public MutableType visit(MutableType.Constant constant) {
                final String sid = constant.id;
                return new MutableType.Constant(TypeUtilities.wrapperNameToPrimitiveName(sid, sid));
            }

            @Override
            public MutableType visit(MutableType.Application application) {
                return new MutableType.Application(
                        Arrays.stream(application.elements).map(e -> {
                            return e.accept(this);
                        }).toArray(MutableType[]::new));
            }
        });
    }

    /**
     * Lets HindleyMilner treat a type whose head names a class with a single abstract method as
     * that method's type. Function types are returned unchanged. For a class with parameters [A,
     * B], the application (C X Y) has the method type converted with A as X and B as Y, then
     * wrapper constants are mapped.
     */
    private Function<MutableType, MutableType> canonicalizer(CompilationContext context) {
        return (MutableType e) -> {
            if (MutableTypes.isFunctionType(e)) {
                return e;
            } else {
                String sid = MutableTypes.getIdOrDefault(e, null);
                if (sid != null) {
                    Class2 defn = context.getClass2From(sid);
                    Type meth = defn.getTypeOfSingleAbstractMethodIfPresent();
                    if (meth != null && e instanceof MutableType.Application) { // a constant has no type arguments and stays a constant
                        Map<String, MutableType> nameToType
                                = getNameToTypeMap(
                                defn.genericTypeParameters,
                                (MutableType.Application) e);
                        return (MutableType.Application) replaceWrapperTypesWithPrimitives(
                                MutableTypes.toMutableType(
                                nameToType,
                                variableFactory,
                                meth));
                    }
                }
            }
            return e;
        };
    }

    /**
     * Each error support captures the expected and found expressions. Their origins label the
     * annotated types and drive the location art.
     */
    private static HindleyMilner.ErrorMessageSupportFactory supportFactory(
            CompilationContext context
    ) {
        return (expected, found) -> new HindleyMilner.ErrorMessageSupport() {

            @Override
            public String resourcePath() {
                return context.resourcePath;
            }

            // With no origin, only the type text is shown; otherwise the type is followed by the
            // position text from the context's line counter.
            private String annotate(MutableType type, Interval origin) {
                if (origin == null) {
                    return type.toString();
                } else {
                    return type + ": " + context.lineCounter.getOriginString(origin);
                }
            }

            @Override
            public String[] annotate(MutableType expected2,
                                     MutableType found2) {
                return new String[] {
                        annotate(expected2, expected.origin),
                        annotate(found2, found.origin)
                };
            }

            @Override
            public String errorString(MutableType key) {
                return context.typeToString(
                        MutableTypes.toType(key));
            }

            // The location descriptor uses only the found expression's origin.
            @Override
            public String getErrorLocationDescriptor() {
                Interval foundInterval = Expressions.getOrigin(found);
                return context.getLocationDescription(foundInterval);
            }

            // Positions in the expected interval get '^' and those only in the found interval get
            // '~'; where the two overlap, '^' wins. The art spans the union of both intervals.
            @Override
            public void printLocationAsASCIIGraphic() {
                Interval in0 = Expressions.getOrigin(expected);
                Interval in1 = Expressions.getOrigin(found);

                IntFunction<Character> f = i -> {
                    if (in0.contains(i)) {
                        return '^';
                    } else if (in1.contains(i)) {
                        return '~';
                    } else {
                        return ' ';
                    }
                };
                Interval union = Expressions.union(in0, in1);
                Diagnostics.showLocationDiagnosticArt(resourcePath(), union, f);

            }
        };
    }

    private static final boolean ALLOW_FIELD_AND_METHOD_OVERRIDE_BY_LOCALS = true;

    /**
     * Expects an application whose argument is a Many of lambdas. It returns the class context of
     * the first lambda variable that has one, or null if none do. The assert checks that all
     * non-null contexts are the same class.
     */
    private Class2 getClassContext(Expression exp) {
        Expression[] lambdas = ((Many) ((Application) exp).arg).elements;

        Class2 visitorClass = null;
        for (Expression arg : lambdas) {
            Lambda lambda = (Lambda) arg;
            Class2 defn = context.getClassContext(lambda.var);
            if (defn != null) {
                if (visitorClass == null) {
                    visitorClass = defn;
                } else {
                    assert defn == visitorClass;
                }
            }
        }

        return visitorClass;
    }

    // Method(a0: A0, a1: A1) -> R
    // (Visitor1(A0, R), Visitor2(A1, R)) -> Visitor(Method, R)
    //
    private static Type getVisitorFunctionType(Type adtType,
                                              Type adtVisitorType,
                                              String[] parameterNames) {
        // generics
        Type[] nt = Arrays.stream(parameterNames).map(Types::symbol).toArray(Type[]::new);

        // TODO: Change this if we start including more than one variable
        // of the same name in the function.
        assert Arrays.stream(parameterNames).noneMatch(name -> name.equals("R"));
        // R names the visitor's result type; the assert above stops a generic parameter named R
        // from clashing with it.
        Type r = Types.symbol("R");

        // For generics [T] the whole type reads (<VarArgsTypeName> ((Adt T) -> R)) -> ((AdtVisitor
        // T) R), so any number of case functions all share one result R.
        Type allFunctionParams = Types.application(
                Types.constant("<VarArgsTypeName>"),
                Types.function(
                    Types.application(
                            adtType,
                            nt),
                    r
                )
        );

        Type visitorType = Types.application(
                Types.application(adtVisitorType, nt),
                r);

        return Types.function(
                allFunctionParams,
                visitorType
        );
    }

    /**
     * With no class context, placeholder symbols stand in for the ADT and its visitor, and there
     * are no generics.
     */
    private static Type getVisitorFunctionType(Class2 classContext) {
        if (classContext == null) {
            return getVisitorFunctionType(
                    Types.symbol("<ADTType>"),
                    Types.symbol("<ADTVisitorType>"),
                    new String[0]
            );
        }
        String adtClassName = classContext.name.name;
        // The visitor class name is derived from the ADT base name by the code writer, so the type
        // names the same visitor class that code generation uses.
        String adtVisitorClassName = StatementWriter.getVisitorNameFromBaseName(adtClassName);
        return getVisitorFunctionType(
                Types.constant(adtClassName),
                Types.constant(adtVisitorClassName),
                classContext.genericTypeParameters
        );
    }

    /**
     * Follows any dot rewrite first, so an original node reports the type of its replacement;
     * returns null for a node that has not been typed.
     */
    private MutableType getTypeFor(Expression expression) {
        expression = transformations.getOrDefault(expression, expression);
        return expressionToMutableType.get(expression);
    }

    /**
     * Entries are null for arguments with no recorded type yet, so callers must analyse the
     * arguments before calling this.
     */
    private MutableType[] getArgTypes(Expression expression) {
        return Arrays.stream(Expressions.getArgs(Expressions.applicationToArray(expression)))
                .map(arg -> getTypeFor(arg)).toArray(MutableType[]::new);
    }

    /**
     * Rules are registered in this order. The rules below return null when they decline an
     * expression.
     */
    private void configure() {

        this.rules.add(Rule.create(ExpressionMatcher.IMPORT_STATEMENT,
                (expression, elements, env, analyser)-> {
                    return UNKNOWN_MUTABLE_TYPE;
                }));

        // The symbol is bound to a fresh variable before its definition is analysed, so it has a
        // type while its own definition is analysed. A symbol already in the environment makes the
        // rule decline.
        this.rules.add(Rule.create(ExpressionMatcher.VARIABLE_DEFINITION,
                (expression, elements, env, analyser) -> {

                    Symbol symbol = (Symbol) elements[0];
                    if (env.containsKey(symbol)) {
                        // Redundant definition
                        return null;
                    }
                    MutableType.Variable variable = variableFactory.get();
                    Environment extendedEnv =
                            HindleyMilner.create(
                            env,
                            symbol,
                            variable);

                    MutableType type =
                        analyser.analyseApplication(extendedEnv,
                                (Application) expression);

                    // Local definitions only raise a warning. Top-level ones publish the
                    // variable's type, converted after analysis so it reflects what unification
                    // assigned.
                    if (env.isLocal()) {
                        context.warn(
                                LOG,
                                symbol,
                                "Defining redundant local: " + symbol);
                    } else {
                        context
                            .putTypeBinding(symbol, variable.accept(MutableTypes
                                .getTypeConverter()));
                    }
                    return type;
                }));

        // Binds the pair's name to a fresh variable for the analysis of the pair; unlike a
        // variable definition, nothing is published to the context.
        this.rules.add(Rule.create(ExpressionMatcher.SEQUENCE_BINDING_PAIR,
                (expression, elements, env, analyser) -> {

                    Environment extendedEnv =
                        HindleyMilner.create(
                            env,
                            (Symbol) elements[0],
                            variableFactory.get());

                    return analyser.analyseApplication(
                            extendedEnv,
                            (Application) expression);
                }
        ));

        this.rules.add(Rule.create(ExpressionMatcher.VISITOR_LITERAL_EXP,
                (expression, elements, env, analyser) -> {

                    Class2 classContext = getClassContext(expression);

                    // TODO: Unify the Symbol type with the type of the body?

                    // TODO: Add a .equals to the expression
                    // Instead of replacing the result type of the visitor
                    // Literal, unify it with the symbol type from
                    // the visitor AST
                    Type visitorFunctionType =
                            getVisitorFunctionType(classContext);
                    // The visitor literal symbol is bound to a new mutable copy of the visitor
                    // function type, made from the current factory, before the literal is analysed
                    // in that environment.
                    env = HindleyMilner.create(env, ChurchGrammarDelegate.VISITOR_LITERAL_SYMBOL,
                            MutableTypes.toMutableType(variableFactory, visitorFunctionType));

                    return analyser.withEnvironment(env).of(expression);
                }));


        // Generic function definitions are not inferred; they get the placeholder type.
        this.rules.add(Rule.create(ExpressionMatcher.GENERIC_FUNCTION_DEFINITION1,
                (expression, elements, env, analyser) -> {
                    return UNKNOWN_MUTABLE_TYPE;
                }));

        this.rules.add(Rule.create(ExpressionMatcher.TYPE_DEFINITION,
                (expression, elements, env, analyser) -> {
                    return UNKNOWN_MUTABLE_TYPE;
                }));


        // The matcher yields the flattened elements only when the head is the dot symbol, and an
        // empty list otherwise.
        this.rules.add(Rule.create2((Expression exp) -> {
                    List<Expression> elements = Expressions.applicationToList(exp);
                    return ChurchGrammarDelegate.DOT_SYMBOL.equals(elements.get(0)) ?  elements : Collections. <Expression> emptyList();},
            new Rule.Action<MutableType>() {

                // Identity set of applications whose dot handling is switched off while their own
                // parts are analysed, so the rule does not re-enter on them. It starts as an
                // immutable empty set and is always copied before it is added to.
                private Set<Expression> dotProcessingExempt = Collections.emptySet();

                private MutableType analyseDotSubExpOccluding(
                        Application application,
                        Symbol symbol,
                        Environment env,
                        Analyser analyser) {
                    // The old set is saved and a copy is extended, so nested calls stack their
                    // exemptions and each call restores the set it found.
                    Set<Expression> dotProcessingExempt = this.dotProcessingExempt;
                    this.dotProcessingExempt = new IdentityHashSet<>(dotProcessingExempt);

                    // Exempt the application and each of its nested function heads
                    Expression e = application;
                    while (e instanceof Application) {
                        this.dotProcessingExempt.add(e);
                        e = ((Application) e).fun;
                    }

                    // The member symbol is bound to a fresh variable, so the name is typed like
                    // any other argument while the application is analysed.
                    MutableType type = analyser.analyseApplication(
                            HindleyMilner
                                    .create(
                                            env,
                                            symbol,
                                            variableFactory.get()),
                            application);
                    this.dotProcessingExempt = dotProcessingExempt;
                    return type;
                }

                private boolean assignTypesFromJavaFieldOrMethod(Expression expression,
                                                                 Symbol symbol) {
                    List<Expression> args = Expressions.applicationToList(expression);
                    MutableType[] argTypes = getArgTypes(expression);

                    // Identifier existence and type checking for Java methods
                    MutableType lhs = MutableTypes.prune(argTypes[0]);
                    MutableType rhs = MutableTypes.prune(argTypes[1]);
                    // The flattened list holds the head, receiver and member name before the call
                    // arguments: (. obj name a b) has size 5, so the arity is 2.
                    int arity = args.size() - 3;
                    String id;
                    // Only a receiver whose type has an id is looked up as a class. The member is
                    // found by its Java-converted name and an array of arity null argument types.
                    if ((id = MutableTypes.getIdOrDefault(lhs, null)) != null) {
                        {
                            final Class2 defn = context.getClass2From(id);
                            final Type fieldOrMethodEntry
                                    = defn.getFieldOrMethodType(NameConverter.toJavaName(symbol.name),
                                    new Type[arity]);
                            if (fieldOrMethodEntry != null) {
                                final Type ownerType = defn.type;
                                // The member type is prefixed with its owner type, then copied
                                // with fresh variables and unified with rhs; mismatches are
                                // reported through the error support built for the member symbol.
                                final Type fullMethodType
                                        = Types.function(
                                        ownerType,
                                        fieldOrMethodEntry);

                                final MutableType fullMethodMutableType
                                        = MutableTypes.toMutableType(
                                        variableFactory,
                                        fullMethodType);
                                HindleyMilner.ErrorMessageSupport ems = emsFactory.supportFor(symbol);
                                HindleyMilner.Unifier unifier = hindleyMilner
                                        .unifier(ems);
                                unifier.unify(
                                        fullMethodMutableType,
                                        rhs);
                                return true;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public MutableType perform(
                        Expression expression,
                        Expression[] elements,
                        Environment env,
                        Analyser analyser) {

                    // Declines while this application's own parts are being analysed.
                    if (dotProcessingExempt.contains(expression)) {
                        // Dot processing has been shut off in this sub-expression
                        return null;
                    }

                    Expression[] exp = Expressions.applicationToArray(expression);

                    if (ChurchGrammarDelegate.DOT_SYMBOL.equals(exp[0]) && exp.length >= 3) {

                        Symbol symbolConst = (Symbol) exp[2];
                        String symbol = symbolConst.name;

                        // TODO: Should type the symbol with wildcard args if matched by "_"?
                        // TODO: Make a list of valid visitor methods during static type analysis?

                        String definingClass =
                            context.getDefiningClassNameForMethodOrAbstractMethod(symbol);

                        // The application is analysed first so that its argument types are
                        // recorded before getArgTypes reads them in the Java member lookup.
                        MutableType result =  analyseDotSubExpOccluding((Application) expression, symbolConst, env, analyser);

                        if (assignTypesFromJavaFieldOrMethod(expression, symbolConst)) {
                            return result;
                        }

                        // The symbol is qualified with the class that defines the method name, if
                        // there is one, to look up a visitor or abstract method binding.
                        Symbol vsymbol = (definingClass != null) ?
                            symbolConst.withQualifier(definingClass) : symbolConst;

                        // When the qualified symbol is bound, the dot form is rewritten with that
                        // symbol as head, the rewrite is recorded, and the rewritten application
                        // is analysed in its place.
                        if (env.containsKey(vsymbol)) {
                            Expression[] elements2 = StatementWriter.replaceDot(exp);
                            elements2[0] = vsymbol;

                            Application application2 = (Application) Expressions.application0(elements2);
                            transformations.put(expression, application2);

                            return analyser.analyseApplication(env, application2);
                        }

                        // Neither a Java member nor a bound symbol matched; the error lists the
                        // argument types, and the type from the exempted analysis is still
                        // returned.
                        context.error(
                                LOG,
                                symbolConst,
                                "Couldn't find match for: '"
                                        + symbolConst
                                        + "' method/field with args: "
                                        + Arrays.toString(getArgTypes(expression)));

                        return result;
                    }

                    return null;
                }
            }));

    }

    /**
     * Adapts a symbol-to-Type function into a non-local environment. Each lookup converts the type
     * using the current variable factory, and an unknown symbol yields null.
     */
    private Environment fromMap(Function<Symbol, Type> map) {
        return new Environment() {
            @Override
            public boolean isLocal() {
                return false;
            }

            @Override
            public MutableType get(Symbol key) {
                Type result = map.apply(key);
                if (result == null) {
                    return null;
                } else {
                    return MutableTypes.toMutableType(variableFactory, result);
                }
            }
        };
    }

    public Expression getTypedExpression(
        Environment env,
        Expression expression) {

        // A new factory and cleared maps keep types and rewrites from a previous run out of this
        // one.
        variableFactory = MutableTypes.createTypeVariableFactory();

        expressionToMutableType.clear();
        transformations.clear();

        Analyser analyser = new Analyser(this, env);
        analyser
            .getTypedExpression(expression);

        MutableType.Visitor<Type> tcv = MutableTypes.getTypeConverter();

        // The copy first swaps each node for its rewrite, if any, so rewritten dot applications
        // appear in the result. Untyped nodes get UNKNOWN_TYPE2; the others get their pruned and
        // converted type.
        return (new Expressions.Copy() {
            @Override
            public Expression of(Expression e) {
                e = transformations.getOrDefault(e, e);
                MutableType mt = expressionToMutableType.get(e);
                Type t = (mt == null) ?  Types.UNKNOWN_TYPE2 : MutableTypes.prune(mt).accept(tcv);
                return super.of(e).withType(t);
            }
        }).of(expression);
    }

    /**
     * Uses the context's symbol types as the outer environment, so it needs a checker built with a
     * context.
     */
    public Expression getTypedExpression(Expression expression) {
        return getTypedExpression(
            fromMap(context::getSymbolType),
            expression);
    }

}
